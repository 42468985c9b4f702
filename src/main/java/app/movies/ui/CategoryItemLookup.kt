/*
 * Maps a list index to the key that keySelector returns for that category.
 */
package app.movies.ui

import com.melvenia.app.data.model.Category

class CategoryItemLookup(
    private val keySelector: (Category) -> Any?,
    private val categories: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keySelector(categories[index])
}
