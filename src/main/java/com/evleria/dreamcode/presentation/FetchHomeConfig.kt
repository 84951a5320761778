/*
 * Fetches the app configuration from the repository and returns its Result unchanged.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.AppConfig

suspend fun MainViewModel.fetchHomeConfig(): Result<AppConfig> = repository.fetchAppConfig()
