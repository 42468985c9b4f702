/*
 * Supplies the calling thread's own ThreadLocalRandom instance on every read of random.
 */
package app.random

import app.random.base.BaseRandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : BaseRandomProvider() {

    public override val random: Random
        get() = ThreadLocalRandom.current()
}
