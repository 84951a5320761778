package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted user to their phone number, or an empty string when absent.
internal class UserPhoneFlow(private val source: Flow<User?>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    source.collect { collector.emit(it?.phone ?: "") }
  }
}
