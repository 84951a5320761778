/*
 * Asks the view model to load consultations whenever execute is called.
 */
package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel

class ConsultationsLoader(
    private val viewModel: MainViewModel
) {
    suspend fun execute() {
        viewModel.loadConsultations()
    }
}
