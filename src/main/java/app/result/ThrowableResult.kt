package app.result

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/** Holds a [Throwable] together with a flag that can be set once to mark it as handled. */
@PublishedApi
internal open class ThrowableResult(
  @JvmField val cause: Throwable,
  handled: Boolean = false,
) {
  /**
   * The updater requires a volatile Int field; its name must match handledUpdater's lookup.
   */
  @Volatile
  private var _handled: Int = if (handled) 1 else 0
  val handled get() = handledUpdater.get(this) != 0
  /**
   * Returns true only for the first caller that flips zero to one.
   */
  fun markHandled() = handledUpdater.compareAndSet(this, 0, 1)
  override fun toString(): String = "${ObjectNames.nameOf(this)}[$cause]"
  private companion object {
    val handledUpdater = AtomicIntegerFieldUpdater.newUpdater(ThrowableResult::class.java, ThrowableResult::_handled.name)
  }
}
