package com.evleria.dreamcode

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
    popBackStack()
}

@Composable
private fun AnimatedContentScope.StoreWebViewDestination(
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<StoreWebViewRoute>()
    // Remembered per controller, so the screen gets the same callback instance on every
    // recomposition.
    val onBack = remember(controller) { controller::popBack }

    StoreWebViewScreen(
        url = route.url,
        title = route.title,
        keepConfiguredTitle = route.keepConfiguredTitle,
        onBack = onBack,
    )
}

@Composable
private fun AnimatedContentScope.CourseDetailDestination(
    model: MainViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<CourseDetailRoute>()
    val allProducts by model.allProducts.collectAsState()
    // Placeholder product shown until the product list contains this id.
    val product = allProducts.firstOrNull { it.id == route.productId }
        ?: Product(route.productId, "در حال بارگذاری...", "", "", "publish")
    val onBack = remember(controller) { controller::popBack }
    // Keyed on product as well, so the callback is rebuilt when the loaded product replaces the
    // placeholder. Both carry route.productId as their id.
    val onBuy = remember(controller, product) {
        {
            controller.navigate(PaymentGatewaysRoute(productId = product.id))
            Unit
        }
    }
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
            Unit
        }
    }
    val onArticle = remember(controller) {
        { articleId: Int ->
            controller.navigate(ArticleDetailRoute(articleId))
            Unit
        }
    }

    CourseDetailScreen(
        product = product,
        onBack = onBack,
        onBuy = onBuy,
        onOpenCourse = onCourse,
        onOpenArticle = onArticle,
    )
}

@Composable
private fun AnimatedContentScope.PaymentGatewaysDestination(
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

    // Keyed on the product id, so payment data loads once per product rather than on every
    // recomposition.
    LaunchedEffect(route.productId) {
        model.loadPaymentData(route)
    }
    // Runs again each time the redirect state changes. The screen hands over
    // consumePaymentRedirect so the state can be cleared once it has been handled.
    LaunchedEffect(redirectState) {
        redirectState.consume(context, controller, model::consumePaymentRedirect)
    }
    LaunchedEffect(freePurchaseCompleted) {
        // The effect also runs when the flag returns to false, and nothing should happen then.
        if (freePurchaseCompleted) {
            model.consumeFreePurchaseCompletion {
                controller.navigate(PaymentSuccessRoute) {
                    // If the success screen is already on top, this avoids stacking a second copy.
                    launchSingleTop = true
                    restoreState = false
                }
            }
        }
    }

    val onBack = remember(model, controller) {
        {
            // Clears any pending redirect state before the screen leaves the back stack.
            model.consumePaymentRedirect()
            controller.popBack()
        }
    }
    // Keyed on route, so these callbacks always act on the product currently shown.
    val onCheckout = remember(model, route) { { model.createCheckout(route) } }
    val onCoupon = remember(model, route) {
        { coupon: String -> model.applyCoupon(route, coupon) }
    }
    val onPay = remember(model, route) {
        { gateway: PaymentGateway, coupon: String? ->
            model.startGatewayPayment(route, gateway, coupon)
        }
    }
    val onPreview = remember(model, route) {
        { coupon: String? -> model.previewCheckout(route, coupon) }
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
