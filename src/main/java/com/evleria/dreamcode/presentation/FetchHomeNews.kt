/*
 * Fetches home news from the repository and returns its Result unchanged.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.News

suspend fun MainViewModel.fetchHomeNews(): Result<List<News>> = repository.fetchNews(1)
