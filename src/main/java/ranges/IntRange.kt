package ranges

/**
 * Represents a range of values of the type Int.
 */
public class IntRange(start: Int, endInclusive: Int) : Iterable<Int> by IntProgression.fromClosedRange(start, endInclusive, 1), ClosedRange<Int> {
    // IntProgression's constructor is internal to the stdlib, so iteration is delegated to one.
    public val first: Int = start
    public val last: Int = endInclusive
    override val start: Int get() = first
    override val endInclusive: Int get() = last
    
    public companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }

    /**
     * All empty ranges are equal whatever their bounds; hashCode keeps this by returning -1 for
     * every empty one.
     */
    override fun equals(other: Any?): Boolean = other is IntRange && (isEmpty() && other.isEmpty() ||
                                               first == other.first && last == other.last)
                                               
    override operator fun contains(value: Int): Boolean = value >= first && value <= last

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first + last)

    /**
     * EMPTY is built as 1..0, so first > last is what marks a range as empty.
     */
    override fun isEmpty(): Boolean = first > last

    override fun toString(): String = "$first..$last"
}
