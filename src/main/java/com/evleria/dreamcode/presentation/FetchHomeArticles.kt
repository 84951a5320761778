/*
 * Fetches home articles from the repository and returns its Result unchanged.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Article

suspend fun MainViewModel.fetchHomeArticles(): Result<List<Article>> = repository.fetchArticles(1)
