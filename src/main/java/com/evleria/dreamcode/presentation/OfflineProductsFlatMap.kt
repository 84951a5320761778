/*
 * Forwards every emission of the repository's offline products flow for an id into the calling
 * collector.
 */
package com.evleria.dreamcode.presentation

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class OfflineProductsFlatMap(val viewModel: MainViewModel) {
  private suspend inline operator fun FlowCollector<Any?>.invoke(productId: Any?) {
    // A productId that is not a Number throws ClassCastException.
    emitAll(viewModel.repository.getOfflineProducts((productId as Number).toInt()))
  }
}
