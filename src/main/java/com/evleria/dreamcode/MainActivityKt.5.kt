package com.evleria.dreamcode

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.net.toUri
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.NotificationDetailScreen
import com.evleria.dreamcode.presentation.NotificationsScreen
import com.evleria.dreamcode.service.AppState
import kotlinx.coroutines.delay
import java.net.URLDecoder
import java.net.URLEncoder

@OptIn(ExperimentalMaterial3Api::class, ExperimentalAnimationApi::class)
@Composable
fun AudioShopApp(
    deepLinkState: DeepLinkState,
    onDeepLinkConsumed: () -> Unit,
    model: MainViewModel = hiltViewModel(),
) {
    val navController = rememberNavController()
    // Shows 0 until the first count arrives.
    val unreadNotificationCount by model.unreadCount.collectAsState(0)
    val userProfile by model.userProfile.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on launchToken as well as productId, so a second deep link to the same product still
    // runs this effect again.
    androidx.compose.runtime.LaunchedEffect(deepLinkState.productId, deepLinkState.launchToken) {
        // With no product id there is nothing to open, and the link is not marked consumed.
        val productId = deepLinkState.productId ?: return@LaunchedEffect
        val currentRoute = navController.currentDestination?.route
        // The guard skips navigation only when the current route starts with "product_detail" and
        // the text after "productId=" parses to the same id. A null route, or text that is not a
        // number, makes toIntOrNull null, so it navigates.
        if (currentRoute?.startsWith("product_detail") != true || currentRoute.substringAfter("productId=").toIntOrNull() != productId) {
            navController.navigate(ProductDetailRoute(productId)) {
                launchSingleTop = true
            }
        }
        // Consumed even when navigation was skipped, so the same link does not fire again on a
        // later recomposition.
        onDeepLinkConsumed()
    }

    InAppPushPopup(
        activePid = unreadNotificationCount,
        onOpenProduct = { productId ->
            val currentRoute = navController.currentDestination?.route
            if (currentRoute?.startsWith("product_detail") != true || currentRoute.substringAfter("productId=").toIntOrNull() != productId) {
                // Same guard as the deep-link path. Opening the product already on screen does not
                // stack another copy.
                navController.navigate(ProductDetailRoute(productId)) {
                    launchSingleTop = true
                }
            }
        },
    )

    SubscribeToLoggedOutEvents(
        navController = navController,
        model = model,
        context = context,
        lifecycleOwner = lifecycleOwner,
    )

    // Navigation callbacks shared by the destinations below.
    val goLogin: () -> Unit = { navController.navigate(LoginRoute) { launchSingleTop = true } }
    val goRegister: () -> Unit = { navController.navigate(RegisterRoute) { launchSingleTop = true } }
    val goProfile: () -> Unit = { navController.navigate(ProfileRoute) { launchSingleTop = true } }
    val goEditProfile: () -> Unit = { navController.navigate(EditProfileRoute) { launchSingleTop = true } }
    val goAddress: () -> Unit = { navController.navigate(AddressRoute) { launchSingleTop = true } }
    val goPaymentMethods: () -> Unit = { navController.navigate(PaymentMethodsRoute) { launchSingleTop = true } }
    val goSettings: () -> Unit = { navController.navigate(SettingsRoute) { launchSingleTop = true } }
    val goAbout: () -> Unit = { navController.navigate(AboutRoute) { launchSingleTop = true } }
    val goOfflineCatalog: () -> Unit = { navController.navigate(OfflineCatalogRoute) { launchSingleTop = true } }
    val goWallet: () -> Unit = { navController.navigate(WalletRoute) { launchSingleTop = true } }
    val goWalletTopup: () -> Unit = { navController.navigate(WalletTopupRoute) { launchSingleTop = true } }
    // Logged-out users go to login instead. isLoggedIn is read through .value at click time, so
    // this lambda does not recompose when the login state changes.
    val goWishlist: () -> Unit = {
        if (!model.isLoggedIn.value) navController.navigate(LoginRoute)
        else navController.navigate(WishlistRoute) { launchSingleTop = true }
    }
    val goNotifications: () -> Unit = {
        navController.navigate(NotificationsRoute) { launchSingleTop = true }
    }
    val goChat: (Int) -> Unit = { ticketId ->
        navController.navigate(ChatRoute(ticketId)) {
            launchSingleTop = true
        }
    }
    val goSupport: () -> Unit = { navController.navigate(SupportRoute) { launchSingleTop = true } }
    val goMyTickets: () -> Unit = {
        if (!model.isLoggedIn.value) navController.navigate(LoginRoute)
        else navController.navigate(MyTicketsRoute) { launchSingleTop = true }
    }
    val goPrivacy: () -> Unit = { navController.navigate(PrivacyRoute) { launchSingleTop = true } }
    val goTerms: () -> Unit = { navController.navigate(TermsRoute) { launchSingleTop = true } }
    val goFaq: () -> Unit = { navController.navigate(FaqRoute) { launchSingleTop = true } }
    val goOrders: () -> Unit = {
        if (!model.isLoggedIn.value) navController.navigate(LoginRoute)
        else navController.navigate(OrdersRoute) { launchSingleTop = true }
    }
    val goForgotPassword: () -> Unit = { navController.navigate(ForgotPasswordRoute) { launchSingleTop = true } }
    val goResetPassword: () -> Unit = { navController.navigate(ResetPasswordRoute) { launchSingleTop = true } }
    val goResetPasswordWithToken: (String?) -> Unit = { resetToken ->
        navController.navigate(
            com.evleria.dreamcode.presentation.nav.ResetPasswordRoute(resetToken = resetToken),
        ) {
            launchSingleTop = true
        }
    }
    val goVerifyEmail: () -> Unit = { navController.navigate(VerifyEmailRoute) { launchSingleTop = true } }
    val goCookieSettings: () -> Unit = { navController.navigate(CookieSettingsRoute) { launchSingleTop = true } }
    val onProductClick: (Int) -> Unit = { productId ->
        productDetailDestination(navController, productId)
    }
    val onOrderDetail: (Int) -> Unit = { orderId ->
        navController.navigate(OrderDetailRoute(orderId)) { launchSingleTop = true }
    }
    // The URL is percent-decoded before ACTION_VIEW, so "%2F" becomes "/". If no app can handle
    // the Uri, startActivity throws ActivityNotFoundException.
    val onOpenInvoice: (String) -> Unit = { url ->
        val intent = Intent(Intent.ACTION_VIEW, URLDecoder.decode(url, Charsets.UTF_8).toUri())
        context.startActivity(intent)
    }
    val onSearch: (String) -> Unit = { query ->
        searchDestination(
            controller = navController,
            initialQuery = query,
            openPriceFilter = false,
        )
    }
    val onSearchForPriceFilter: (String) -> Unit = { query ->
        searchDestination(
            controller = navController,
            initialQuery = query,
            openPriceFilter = true,
        )
    }
    // Also sets openPriceFilter, so the filter sheet opens with focusPlatform moving it to the
    // platform control.
    val onSearchForPlatformFilter: (String) -> Unit = { query ->
        searchDestination(
            controller = navController,
            initialQuery = query,
            openPriceFilter = true,
            focusPlatform = true,
        )
    }
    val onHomeMenuItemClick: (HomeMenuItem) -> Unit = { item ->
        when (item) {
            HomeMenuItem.Profile -> navController.navigate(ProfileRoute) { launchSingleTop = true }
            // Same login gate as goOrders, repeated here because the menu navigates directly
            // rather than through that lambda.
            HomeMenuItem.Orders -> {
                if (!model.isLoggedIn.value) navController.navigate(LoginRoute)
                else navController.navigate(OrdersRoute) { launchSingleTop = true }
            }
            HomeMenuItem.Wallet -> navController.navigate(WalletRoute) { launchSingleTop = true }
            // Same login gate as goMyTickets.
            HomeMenuItem.MyTickets -> {
                if (!model.isLoggedIn.value) navController.navigate(LoginRoute)
                else navController.navigate(MyTicketsRoute) { launchSingleTop = true }
            }
            HomeMenuItem.Support -> navController.navigate(SupportRoute) { launchSingleTop = true }
            HomeMenuItem.Settings -> navController.navigate(SettingsRoute) { launchSingleTop = true }
            HomeMenuItem.Notifications -> navController.navigate(NotificationsRoute) { launchSingleTop = true }
            HomeMenuItem.Faq -> navController.navigate(FaqRoute) { launchSingleTop = true }
            HomeMenuItem.AboutUs -> navController.navigate(AboutRoute) { launchSingleTop = true }
            HomeMenuItem.CookieSettings -> navController.navigate(CookieSettingsRoute) { launchSingleTop = true }
        }
    }
    NavHost(
        navController = navController,
        startDestination = HomeRoute,
    ) {
        composable<HomeRoute> {
            HomeScreen(
                onProductClick = onProductClick,
                onSearch = onSearch,
                onSearchForPriceFilter = onSearchForPriceFilter,
                onSearchForPlatformFilter = onSearchForPlatformFilter,
                onMenuItemClick = onHomeMenuItemClick,
                onNotifications = goNotifications,
                onWishlist = goWishlist,
                onDownloadApp = { openAppDownload(context) },
                notificationCount = unreadNotificationCount,
            )
        }
        composable<ProductDetailRoute> { entry ->
            val args = entry.toRoute<ProductDetailRoute>()
            // Ids of zero or below never reach ProductScreen. The pop runs inside an effect, so it
            // happens after composition rather than during it.
            if (args.productId <= 0) {
                androidx.compose.runtime.LaunchedEffect(args.productId) { navController.popBackStack() }
            } else {
                ProductScreen(
                    productId = args.productId,
                    screenshotProtectionEnabled = userProfile?.screenshotProtection != false,
                )
            }
        }
        cartDestination(
            model = model,
            controller = navController,
            goLogin = goLogin,
        )
        checkoutDestination(
            model = model,
            controller = navController,
            goProfile = goProfile,
            onOrderDetail = onOrderDetail,
        )
        composable<LoginRoute> {
            LoginScreen(
                onNavigateRegister = goRegister,
                onNavigateForgotPassword = goForgotPassword,
                successNavigation = PostLoginSuccessNavigation(
                    toProfile = goProfile,
                    toSettings = goSettings,
                    toOrders = goOrders,
                    toAccountProducts = { navController.navigate(AccountProductsRoute) { launchSingleTop = true } },
                    toSupport = goSupport,
                ),
            )
        }
        composable<RegisterRoute> {
            // Register pops itself before opening login, so Back from login does not return to the
            // registration form.
            RegisterScreen(onNavigateToLogin = { navController.popBackStack(); navController.navigate(LoginRoute) { launchSingleTop = true } })
        }
        composable<ProfileRoute> {
            ProfileScreen(
                onBack = { navController.popBackStack() },
                onEditProfile = goEditProfile,
                onManageAddresses = goAddress,
                onPaymentMethods = goPaymentMethods,
                onMyOrders = goOrders,
                onSettings = goSettings,
                onAboutUs = goAbout,
                onCookieSettings = goCookieSettings,
            )
        }
        composable<EditProfileRoute> {
            EditProfileScreen(
                onBack = { navController.popBackStack() },
            )
        }
        composable<AddressRoute> {
            AddressScreen(
                onBack = { navController.popBackStack() },
            )
        }
        composable<PaymentMethodsRoute> {
            PaymentMethodsScreen(
                onBack = { navController.popBackStack() },
            )
        }
        composable<AboutRoute> {
            AboutScreen(
                onBack = { navController.popBackStack() },
            )
        }
        composable<SettingsRoute> {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onNavigateToChangePassword = { navController.navigate(ChangePasswordRoute) },
                onNavigateToDeleteAccount = { navController.navigate(DeleteAccountRoute) },
                onNavigateToRegister = { navController.navigate(RegisterRoute) },
                onLogoutSuccess = navController.logoutFinisher(model, clearRememberedEmail = true),
                onNotificationsEnabled = { model.ensurePushProvisioningAfterPreferenceEnabled() },
            )
        }
        composable<OfflineCatalogRoute> {
            OfflineCatalogScreen(
                onBack = { navController.popBackStack() },
                onProductClick = goProduct@{ productId ->
                    if (productId <= 0) return@goProduct
                    navController.navigate(ProductDetailRoute(productId)) { launchSingleTop = true }
                },
            )
        }
        composable<WalletRoute> {
            WalletScreen(
                onBack = { navController.popBackStack() },
                onAddFunds = goWalletTopup,
                onOpenInvoice = onOpenInvoice,
            )
        }
        composable<WalletTopupRoute> {
            WalletTopupScreen(
                onBack = { navController.popBackStack() },
            )
        }
        composable<WishlistRoute> { entry ->
            WishlistScreen(
                onLoggedOut = {
                    navController.navigate(WishlistRoute) {
                        // Replaces this wishlist entry with a fresh one, so the screen restarts in
                        // its logged-out state instead of adding a second wishlist on top.
                        popUpTo(entry.toRoute<WishlistRoute>()) { inclusive = true }
                    }
                },
                onProductClick = goProduct@{ productId ->
                    if (productId <= 0) return@goProduct
                    navController.navigate(ProductDetailRoute(productId)) { launchSingleTop = true }
                },
                onLoginClick = {
                    navController.navigate(LoginRoute) {
                        // The wishlist entry is removed while login opens, so Back from login
                        // skips it.
                        popUpTo(entry.toRoute<WishlistRoute>()) { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable<NotificationDetailRoute> {
            val payload by model.notificationDetail.collectAsState()
            NotificationDetailScreen(payload, { navController.popBackStack() })
        }
        composable<NotificationsRoute> {
            val notifications by model.notifications.collectAsState()
            // Keyed on Unit, so the list reloads each time this destination enters composition,
            // including on return from a detail.
            LaunchedEffect(Unit) {
                model.loadNotifications()
            }
            NotificationsScreen(
                notifications,
                { item ->
                    model.openStoredNotification(item)
                    // The detail route carries no arguments. It shows model.notificationDetail, so
                    // openStoredNotification must run before this navigate.
                    navController.navigate(NotificationDetailRoute)
                },
                { navController.popBackStack() },
            )
        }
        myTicketsDestination(
            controller = navController,
            onBack = { navController.popBackStack() },
            onOpenChat = goChat,
        )
        chatScreenDestination(
            controller = navController,
            model = model,
            openWallet = { accountIdentifier ->
                navController.navigate(
                    WalletRoute(
                        amountHint = "20",
                        accountHint = accountIdentifier,
                    ),
                ) {
                    launchSingleTop = true
                }
            },
        )
        composable<SupportRoute> {
            SupportScreen(
                onNavigateMyTickets = goMyTickets,
                onNavigateCreateTicket = { navController.navigate(CreateTicketRoute) },
                onNavigatePrivacy = goPrivacy,
                onNavigateTerms = goTerms,
                onNavigateFaq = goFaq,
            )
        }
        composable<PrivacyRoute> {
            ContentScreen(
                title = "Privacy Policy",
                summary = "Account, order, and support data are used to process purchases and deliver store services.",
                section = ContentSection(
                    heading = "Safeguards",
                    body = "Checkout and account actions should use secure connections and only collect details required for delivery, fraud prevention, and support.",
                ),
                onBack = { navController.popBackStack() },
            )
        }
        composable<TermsRoute> {
            ContentScreen(
                title = "Terms",
                summary = "Purchases are final after successful payment and delivery fulfillment unless a ticket review approves a valid issue.",
                section = ContentSection(
                    heading = "Purchase rules",
                    body = "Ensure your store, wallet, and payment details are correct before checkout. Only use the warranty flow for real delivery or activation problems covered by the store policy.",
                ),
                onBack = { navController.popBackStack() },
            )
        }
        composable<FaqRoute> {
            ContentScreen(
                title = "FAQ",
                summary = "Track your order and DreamCode Key immediately after purchase, and use Orders + Support when you need help.",
                section = ContentSection(
                    heading = "Delivery",
                    body = "Digital items appear in the app after fulfillment. Each purchased item shows its own DreamCode Key so the user can open and explore every key separately. If something is wrong, contact support before using the reported key because warranty eligibility depends on the same key.",
                ),
                onBack = { navController.popBackStack() },
            )
        }
        composable<AccountProductsRoute> { entry ->
            AccountProductsScreen(
                onLoggedOut = {
                    navController.navigate(HomeRoute) {
                        // After logout this screen is replaced by Home, so Back cannot return to
                        // account-only content.
                        popUpTo(entry.toRoute<AccountProductsRoute>()) { inclusive = true }
                    }
                },
                onProductClick = goProduct@{ productId ->
                    if (productId <= 0) return@goProduct
                    navController.navigate(ProductDetailRoute(productId)) { launchSingleTop = true }
                },
                onLoginClick = {
                    navController.navigate(LoginRoute) {
                        popUpTo(entry.toRoute<AccountProductsRoute>()) { inclusive = true }
                    }
                },
                onOrderHistoryClick = {
                    navController.navigate(OrdersRoute) {
                        launchSingleTop = true
                    }
                },
                onSupportClick = {
                    navController.navigate(SupportRoute) {
                        launchSingleTop = true
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        orderDetailDestination(
            controller = navController,
        )
        ordersDestination(
            controller = navController,
            onOrderDetail = onOrderDetail,
            onProductClick = onProductClick,
            goHome = { navController.navigate(HomeRoute) },
            goLogin = goLogin,
            goAccountProducts = {
                navController.navigate(AccountProductsRoute) {
                    launchSingleTop = true
                }
            },
            goSupport = goSupport,
        )
        supportTicketDetailDestination(
            controller = navController,
            onBack = { navController.popBackStack() },
            onOpenChat = goChat,
            onOpenOrder = onOrderDetail,
        )
        searchDestination(
            controller = navController,
            onBack = { navController.popBackStack() },
            onProductClick = onProductClick,
        )
        composable<ForgotPasswordRoute> {
            ForgotPasswordScreen(
                onSent = { email, _ -> navController.navigate("reset_password?email=${URLEncoder.encode(email, "UTF-8")}") },
                onBack = { navController.popBackStack() },
            )
        }
        composable<ResetPasswordRoute> { entry ->
            val route = entry.toRoute<ResetPasswordRoute>()
            ResetPasswordScreen(
                prefilledEmail = route.email,
                resetTokenFromLink = route.resetToken,
                onSuccess = {
                    navController.navigate(LoginRoute) {
                        // Clears the forgot-password screen and everything above it, so Back from
                        // login does not reopen the reset flow.
                        popUpTo(ForgotPasswordRoute) { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable<DeleteAccountRoute> {
            DeleteAccountScreen(
                onBack = { navController.popBackStack() },
                onSuccess = navController.logoutFinisher(model, clearRememberedEmail = true),
            )
        }
        composable<VerifyEmailRoute> { entry ->
            VerifyEmailScreen(
                onVerified = {
                    navController.navigate(HomeRoute) {
                        // The verify screen is removed once verification succeeds, leaving Home in
                        // its place.
                        popUpTo(entry.toRoute<VerifyEmailRoute>()) { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable<ChangePasswordRoute> {
            ChangePasswordScreen(
                onBack = { navController.popBackStack() },
                onSuccess = navController.logoutFinisher(model),
            )
        }
        composable<CookieSettingsRoute> {
            CookieSettingsScreen(onBack = { navController.popBackStack() })
        }
    }
}

@Composable
private fun InAppPushPopup(
    activePid: Int?,
    onOpenProduct: (Int) -> Unit,
) {
    val context = LocalContext.current
    val push by AppState.inAppPush.collectAsState()
    // With no pending push, nothing is composed and no timer runs.
    val currentProduct = push ?: return
    // A push for the product already on screen is dropped at once; any other closes itself after six seconds.
    LaunchedEffect(currentProduct, activePid) {
        // activePid is compared with the push's productId. When they match, the push is consumed
        // without showing a dialog.
        if (activePid != null && activePid == currentProduct.productId) {
            AppState.consumePush()
        } else {
            // The timer restarts whenever the push or activePid changes, because both are effect
            // keys.
            delay(6_000L)
            AppState.consumePush()
        }
    }
    // Repeats the effect's check so the dialog is not drawn for the frame before the effect
    // consumes the push.
    if (activePid != null && activePid == currentProduct.productId) {
        return
    }
    // Every exit path consumes the push: outside tap, Close, Open, or the timer. None of them
    // leaves it pending in AppState.
    AlertDialog(
        onDismissRequest = { AppState.consumePush() },
        confirmButton = {
            TextButton(
                onClick = {
                    currentProduct.productId?.let(onOpenProduct)
                        ?: currentProduct.actionUrl?.takeIf(String::isNotBlank)?.let { actionUrl ->
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)))
                        }
                    AppState.consumePush()
                },
            ) {
                // Falls back to "Open" when the push supplies no label.
                Text(currentProduct.actionLabel ?: "Open")
            }
        },
        dismissButton = { TextButton(onClick = { AppState.consumePush() }) { Text("Close") } },
        title = { Text(currentProduct.title, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                text = currentProduct.body,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}
