/*
 * Adapts a java.util.Random to Kotlin's Random API by delegating every generator call to the
 * instance that the subclass supplies through random.
 */
package app.random.base

import java.util.Random

/**
 * A [kotlin.random.Random] backed by the java.util.Random that [random] returns; subclasses
 * decide where that generator comes from.
 */
abstract class BaseRandomProvider : kotlin.random.Random() {
    /**
     * Read on every call below, so each value comes from whatever instance the getter returns at
     * that moment.
     */
    abstract val random: Random

    // The upper bitCount bits of a 32-bit value; 0 bits give 0.
    override fun nextBits(bitCount: Int): Int =
        (random.nextInt() ushr (32 - bitCount)) and (-bitCount).shr(31)

    override fun nextInt(): Int = random.nextInt()
    override fun nextInt(until: Int): Int = random.nextInt(until)
    override fun nextLong(): Long = random.nextLong()
    override fun nextBoolean(): Boolean = random.nextBoolean()
    override fun nextDouble(): Double = random.nextDouble()
    override fun nextFloat(): Float = random.nextFloat()
    override fun nextBytes(array: ByteArray): ByteArray = array.also { random.nextBytes(it) }
}
