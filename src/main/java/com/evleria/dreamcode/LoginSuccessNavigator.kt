/*
 * Acts on a successful login by fetching products and app config, then moving to the home screen.
 */
package com.evleria.dreamcode

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.evleria.dreamcode.presentation.LoginState
import com.evleria.dreamcode.presentation.MainViewModel

class LoginSuccessNavigator(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val loginState: State<LoginState>
) {
    suspend fun execute() {
        val state = loginState.value
        // Any other login state leaves everything untouched.
        if (state is LoginState.Success) {
            viewModel.fetchProducts()
            viewModel.fetchAppConfig()
            navController.navigate(HomeRoute) {
                // Removing the login route from the back stack keeps back navigation from
                // returning to login.
                popUpTo(LoginRoute) { inclusive = true }
            }
        }
    }
}
