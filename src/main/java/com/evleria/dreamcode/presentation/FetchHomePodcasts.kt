/*
 * Exposes the repository's podcast fetch as a callable object that always passes 1 and returns its
 * Result.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Podcast

internal class FetchHomePodcasts(val viewModel: MainViewModel) {
  suspend inline operator fun invoke(): Result<List<Podcast>> = viewModel.repository.fetchPodcasts(1)
}
