/*
 * Suspends until the view model resolves the given URL, then returns its result string.
 */
package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel

class ResolveIraniHlsUrlAction(private val viewModel: MainViewModel) {
    suspend operator fun invoke(url: String): String {
        return viewModel.resolveIraniHlsVideoUrl(url)
    }
}
