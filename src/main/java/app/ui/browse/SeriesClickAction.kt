/*
 * Binds one series to a click handler and calls the handler with it when invoked.
 */
package app.ui.browse

import com.melvenia.app.data.model.SeriesItem

internal class SeriesClickAction(
    private val onClick: (SeriesItem) -> Unit,
    private val item: SeriesItem
) : () -> Unit {
    override fun invoke() {
        onClick(item)
    }
}
