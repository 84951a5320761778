/*
 * Calls the same loadConsultations as the loader, each time execute runs.
 */
package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel

class ConsultationsRefresher(
    private val viewModel: MainViewModel
) {
    suspend fun execute() {
        viewModel.loadConsultations()
    }
}
