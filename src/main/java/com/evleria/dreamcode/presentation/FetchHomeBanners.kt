/*
 * Fetches home banners from the repository and returns its Result unchanged.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Banner

suspend fun MainViewModel.fetchHomeBanners(): Result<List<Banner>> = repository.fetchBanners()
