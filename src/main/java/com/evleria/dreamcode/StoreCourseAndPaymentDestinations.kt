/*
 * Provides the screen content for three navigation routes: a store web view, a course detail page
 * and a payment gateways page. Each function decodes its typed route from the back stack entry,
 * reads any state it needs from MainViewModel flows, and passes the result to a screen together
 * with remembered callbacks. The course detail callbacks move on to payment, to other courses, to
 * a web view or to an article. The payment page starts a loader when the product id changes, and
 * it runs a redirect handler and a free-purchase navigator when their model state changes. It also
 * keeps a local coupon code that the preview and the gateway-less checkout share.
 */
package com.evleria.dreamcode

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.presentation.CourseDetailScreen
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.PaymentGatewaysScreen
import com.evleria.dreamcode.presentation.StoreWebViewScreen

// Destination content for the store web view, course detail and payment
// gateways routes, with their navigation callbacks.

private fun NavHostController.popBack() {
    // The Boolean result of popBackStack is dropped, so a reference to this function fits a () ->
    // Unit callback.
    popBackStack()
}

@Composable
internal fun AnimatedContentScope.StoreWebViewDestination(
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<StoreWebViewRoute>()
    // Keyed on controller, so recompositions pass the same function reference and the screen does
    // not see a new callback.
    val onBack = remember(controller) { controller::popBack }

    StoreWebViewScreen(
        url = route.url,
        title = route.title,
        keepConfiguredTitle = route.keepConfiguredTitle,
        onBack = onBack,
    )
}

@Composable
internal fun AnimatedContentScope.CourseDetailDestination(
    model: MainViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<CourseDetailRoute>()
    val allProducts by model.allProducts.collectAsState()
    // Placeholder product shown until the product list contains this id.
    val product = allProducts.firstOrNull { it.id == route.productId }
        ?: Product(route.productId, "در حال بارگذاری...", "", "", "publish")
    // Opened from the purchased tab, the catalogue may not be loaded yet.
    LaunchedEffect(route.productId) { if (allProducts.isEmpty()) model.fetchAllProducts() }
    val onBack = remember(controller) { controller::popBack }
    // The product id is route.productId whether the product is the loaded one or the placeholder,
    // so buying can start before the catalogue arrives.
    val onBuy = remember(controller, product) {
        {
            controller.navigate(PaymentGatewaysRoute(productId = product.id))
            Unit
        }
    }
    // For example, (12, "") opens course 12 on top of this page and (0, "x") opens "x" in the web
    // view. (0, " ") does nothing, because the URL is blank and the course id is not positive.
    val onCourse = remember(controller) {
        { courseId: Int, fallbackUrl: String ->
            if (courseId > 0) {
                controller.navigate(CourseDetailRoute(productId = courseId))
            } else if (fallbackUrl.isNotBlank()) {
                controller.navigate(
                    StoreWebViewRoute(
                        url = fallbackUrl,
                        title = "مشاهده",
                    ),
                )
            }
            // Gives the lambda a Unit result whichever branch of the if runs.
            Unit
        }
    }
    val onArticle = remember(controller) {
        { articleId: Int ->
            controller.navigate(ArticleDetailRoute(articleId))
            // The explicit Unit fixes the lambda type as (Int) -> Unit.
            Unit
        }
    }

    CourseDetailScreen(
        product = product,
        onBackClick = onBack,
        onBuyClick = onBuy,
        onContentCourseClick = onCourse,
        onRelatedArticleClick = onArticle,
    )
}

@Composable
internal fun AnimatedContentScope.PaymentGatewaysDestination(
    model: MainViewModel,
    context: Context,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<PaymentGatewaysRoute>()
    val allProducts by model.allProducts.collectAsState()
    val gateways by model.paymentGateways.collectAsState()
    val isLoading by model.isPaymentLoading.collectAsState()
    val error by model.paymentError.collectAsState()
    val redirectState by model.paymentRedirect.collectAsState()
    val freePurchaseCompleted by model.freePurchaseCompleted.collectAsState()
    val checkoutPreview by model.checkoutPreview.collectAsState()
    val isCheckoutPreviewLoading by model.isCheckoutPreviewLoading.collectAsState()
    val couponError by model.couponError.collectAsState()
    // Placeholder product shown until the product list contains this id.
    val product = allProducts.firstOrNull { it.id == route.productId }
        ?: Product(route.productId, "در حال بارگذاری...", "", "", "publish")

    // Keyed only on the product id, so recomposition does not reload the gateways; opening a
    // different product does.
    LaunchedEffect(route.productId) {
        PaymentGatewaysLoader(model, route).execute()
    }
    // Runs again each time the redirect state changes; the handler clears it once it has been
    // handled.
    val redirectHolder = rememberUpdatedState(redirectState)
    LaunchedEffect(redirectState) {
        PaymentRedirectHandler(context, controller, model, redirectHolder).execute()
    }
    // The navigator reads the flag through this holder, so it sees the latest value and not the
    // one captured when the effect started.
    val freePurchaseHolder = rememberUpdatedState(freePurchaseCompleted)
    LaunchedEffect(freePurchaseCompleted) {
        // A change to false also restarts the effect, but only a true value leads to navigation.
        if (freePurchaseCompleted) {
            FreePurchaseNavigator(model, controller, freePurchaseHolder)()
        }
    }
    // The coupon last previewed or applied, which a checkout without a gateway carries too.
    var coupon by remember { mutableStateOf("") }

    val onBack = remember(model, controller) {
        {
            // The model is told to consume any pending payment redirect before the page is popped.
            model.consumePaymentRedirect()
            controller.popBack()
        }
    }
    // This lambda is not remembered, so each recomposition builds it again with the current coupon
    // value.
    val onCheckout = { model.startCheckoutWithoutGateway(route, coupon) }
    val onCoupon = remember(model, route) {
        { code: String -> coupon = code; model.previewCheckoutWithCoupon(route, code) }
    }
    // The code the screen supplies is passed straight through and does not update the stored
    // coupon; null becomes an empty string.
    val onPay = remember(model, route) {
        { gateway: PaymentGateway, code: String? ->
            model.startCheckoutWithGateway(route, gateway, code.orEmpty())
        }
    }
    // A null code is stored and previewed as an empty string, so a later gateway-less checkout
    // uses the code from the last preview.
    val onPreview = remember(model, route) {
        { code: String? -> coupon = code.orEmpty(); model.previewCheckoutWithCoupon(route, code.orEmpty()) }
    }
    PaymentGatewaysScreen(
        product = product,
        gateways = gateways,
        isLoading = isLoading,
        error = error,
        checkoutPreview = checkoutPreview,
        isCheckoutPreviewLoading = isCheckoutPreviewLoading,
        couponError = couponError,
        onBack = onBack,
        onCreateCheckout = onCheckout,
        onApplyCoupon = onCoupon,
        onPay = onPay,
        onPreviewCheckout = onPreview,
    )
}
