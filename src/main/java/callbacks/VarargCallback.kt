package callbacks

import kotlin.jvm.internal.FunctionBase

/**
 * Arguments arrive as a single Array<out Any?>, of any length.
 */
interface VarargCallback : Function<Any?>, FunctionBase<Any?> {
    /** Invoked with any number of arguments passed as one array. */
    operator fun invoke(vararg args: Any?): Any?
}
