package app.result

/** A produced value together with the handler to run on cancellation. */
internal data class ResultWithCancellation(
  @JvmField val result: Any?,
  @JvmField val onCancellation: (Throwable) -> Unit
) {
  /**
   * Replaces the generated data-class text with this fixed label.
   */
  override fun toString(): String = "CompletedWithCancellation(result=$result, onCancellation=$onCancellation)"
}
