/*
 * Binds one category to a click handler, so invoking it calls onClick with that category.
 */
package com.melvenia.app.ui.channels

import com.melvenia.app.data.model.Category

internal class CategoryClickAction(
    private val onClick: (Category) -> Unit,
    private val category: Category
) : () -> Unit {
    override fun invoke() {
        onClick(category)
    }
}
