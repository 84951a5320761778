package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Video

private class FetchHomeVideos(val viewModel: MainViewModel) {
  private suspend inline operator fun invoke(): Result<List<Video>> = viewModel.repository.fetchVideos(1)
}
