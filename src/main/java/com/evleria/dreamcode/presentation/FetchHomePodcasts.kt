package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Podcast

private class FetchHomePodcasts(val viewModel: MainViewModel) {
  private suspend inline operator fun invoke(): Result<List<Podcast>> = viewModel.repository.fetchPodcasts(1)
}
