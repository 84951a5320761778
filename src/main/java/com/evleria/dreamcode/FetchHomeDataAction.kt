/*
 * Forwards an invoke from a coroutine to the view model's home-data fetch.
 */
package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel

class FetchHomeDataAction(private val viewModel: MainViewModel) {
    suspend operator fun invoke() {
        viewModel.fetchHomeData()
    }
}
