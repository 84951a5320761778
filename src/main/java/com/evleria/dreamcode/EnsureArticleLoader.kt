/*
 * Has the view model ensure the article with the given id is loaded.
 */
package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel

class EnsureArticleLoader(
    private val viewModel: MainViewModel,
    private val id: Int
) {
    suspend fun execute() {
        viewModel.ensureArticleLoaded(id)
    }
}
