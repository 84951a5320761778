/*
 * Handles a pending payment redirect by opening its URL in an external browser or an in-app web
 * view, then clears it through the view model.
 */
package com.evleria.dreamcode

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.evleria.dreamcode.presentation.MainViewModel

class PaymentRedirectHandler(
    private val context: Context,
    private val navController: NavHostController,
    private val viewModel: MainViewModel,
    private val paymentRedirect: State<MainViewModel.PaymentRedirect?>
) {
    suspend fun execute() {
        // Nothing happens while no redirect is pending.
        val redirect = paymentRedirect.value ?: return
        if (redirect.openInBrowser) {
            // A failure to start the browser activity is swallowed, so the redirect is still
            // consumed below.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirect.url)))
            } catch (e: Exception) {
                // Ignored
            }
        } else {
            navController.navigate(
                StoreWebViewRoute(
                    redirect.url,
                    "پرداخت امن"
                )
            )
        }
        viewModel.consumePaymentRedirect()
    }
}
