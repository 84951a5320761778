/*
 * When the observed free-purchase flag is true, consumes it through the view model, selects
 * products tab 1 and navigates to the products route.
 */
package com.evleria.dreamcode

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.evleria.dreamcode.presentation.MainViewModel

class FreePurchaseNavigator(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val freePurchaseCompleted: State<Boolean>
) {
    operator fun invoke() {
        // Does nothing while the flag is false, so extra invocations have no effect until it
        // becomes true.
        if (!freePurchaseCompleted.value) return
        viewModel.consumeFreePurchaseCompleted()
        viewModel.setProductsTab(1)
        // Keep the existing products entry on the stack and avoid stacking a duplicate
        navController.navigate(ProductsRoute) {
            popUpTo(ProductsRoute) { inclusive = false }
            launchSingleTop = true
        }
    }
}
