/*
 * A stateless singleton Int-to-Int function that every caller shares as one instance.
 */
package com.melvenia.app.ui.channels

/**
 * Returns the negation; 40 gives -40. Int.MIN_VALUE overflows back to itself.
 */
internal object PanelExitOffset : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return -value
    }
}
