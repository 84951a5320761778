/*
 * Exposes the repository's video fetch as a callable object that always passes 1 and returns its
 * Result.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Video

internal class FetchHomeVideos(val viewModel: MainViewModel) {
  suspend inline operator fun invoke(): Result<List<Video>> = viewModel.repository.fetchVideos(1)
}
