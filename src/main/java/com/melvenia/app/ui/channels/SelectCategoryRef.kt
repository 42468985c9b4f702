/*
 * Passes the chosen Category straight to the view model's selectCategory, with no checks of its
 * own.
 */
package com.melvenia.app.ui.channels

import com.melvenia.app.data.model.Category

internal class SelectCategoryRef(
    private val viewModel: ChannelsViewModel
) : (Category) -> Unit {
    override fun invoke(category: Category) {
        viewModel.selectCategory(category)
    }
}
