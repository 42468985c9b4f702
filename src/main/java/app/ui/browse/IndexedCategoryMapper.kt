package app.ui.browse

import com.melvenia.app.data.model.Category

/** Tipo de contenido de la categoría en el índice dado. */
class IndexedCategoryMapper(
    private val callback: (Category) -> Any?,
    private val categories: List<Category>
) : (Int) -> Any? {
    /**
     * Index must be within categories, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return callback(categories[index])
    }
}
