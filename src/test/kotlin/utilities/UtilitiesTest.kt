/*
 * Checks the shared utility types one behaviour at a time. Each test builds its own input: a
 * temporary folder for GlobFiles, literal strings for UrlMasker and isRooted, and small objects
 * for the results, the callback and the delegate. The tests share no state, so they may run in any
 * order.
 */
package utilities

import app.property.PropertyDelegate
import app.random.ThreadLocalRandomProvider
import app.result.ResultWithCancellation
import app.result.ThrowableResult
import callbacks.VarargCallback
import filepath.isRooted
import files.GlobFiles
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.FunctionBase
import logging.UrlMasker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ranges.IntRange

/**
 * shared/JOBS.md item 17: the utility calls do what their comments say. Robolectric runs it, because
 * kotlin.random.Random probes android.os.Build, which only initialises inside a sandbox.
 */
@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun intRangeIteratesContainsAndTreatsEveryEmptyRangeAsEqual() {
        val range = IntRange(3, 6)
        // Both ends are included, so 3..6 yields four values.
        assertEquals(listOf(3, 4, 5, 6), range.toList())
        assertTrue(6 in range)
        assertFalse(7 in range)
        assertEquals("3..6", range.toString())
        // Any range whose start is above its end is empty and equals EMPTY, hash included, so
        // IntRange(9, 2) and IntRange(5, 4) behave the same.
        assertEquals(IntRange.EMPTY, IntRange(9, 2))
        assertEquals(IntRange.EMPTY.hashCode(), IntRange(9, 2).hashCode())
        assertNotEquals(IntRange(3, 6), IntRange(3, 7))
        assertTrue(IntRange(5, 4).toList().isEmpty())
    }

    @Test
    fun globListsOnlyMatchingEntriesOfTheDirectoryItself() {
        val dir = Files.createTempDirectory("glob")
        Files.createFile(dir.resolve("a.json"))
        Files.createFile(dir.resolve("b.txt"))
        // The nested c.json must not show up, since listing covers only the folder's own entries.
        Files.createDirectories(dir.resolve("sub")).resolve("c.json").let { Files.createFile(it) }
        with(GlobFiles) {
            assertEquals(listOf("a.json"), dir.listFiles("*.json").map { it.fileName.toString() })
            // With no pattern every entry is listed, the subfolder included. The names are
            // compared as a set, so their order does not matter.
            assertEquals(setOf("a.json", "b.txt", "sub"), dir.listFiles().map { it.fileName.toString() }.toSet())
        }
    }

    @Test
    fun pathsWithARootAreRooted() {
        assertTrue(File("/aa/bb").isRooted)
        // A path starting with a double slash is rooted too.
        assertTrue(File("//server/share/x").isRooted)
        // A drive is a root too, whatever the platform's own File.isAbsolute says.
        assertTrue(File("C:/aa").isRooted)
        assertTrue(File("C:").isRooted)
        assertFalse(File("aa/bb").isRooted)
        // The empty path has no root.
        assertFalse(File("").isRooted)
    }

    @Test
    fun urlMaskerHidesCredentialsInPathsQueriesAndUserInfo() {
        // The two path segments after live are masked: user and secret both become ***.
        assertEquals("http://h/live/***/***/12.m3u8", UrlMasker.mask("http://h/live/user/secret/12.m3u8"))
        assertEquals(
            "http://h/player_api.php?username=***&password=***&action=x",
            UrlMasker.mask("http://h/player_api.php?username=u&password=p&action=x"),
        )
        assertEquals("http://***:***@h/x", UrlMasker.mask("http://u:p@h/x"))
        // Inside a percent-encoded URL, the credential segments are masked while the encoding
        // around them stays as it was.
        assertEquals(
            "http://127.0.0.1:8765/seg?url=http%3A%2F%2Fh%2Fseries%2F***%2F***%2F5.mp4",
            UrlMasker.mask("http://127.0.0.1:8765/seg?url=http%3A%2F%2Fh%2Fseries%2Fu%2Fp%2F5.mp4"),
        )
    }

    @Test
    fun threadLocalRandomStaysInBoundsAndFillsBytes() {
        val random = ThreadLocalRandomProvider()
        repeat(200) { assertTrue(random.nextInt(7) in 0 until 7) }
        // nextBits(n) gives an n-bit value, 0..7 for 3 bits, and 0 for no bits.
        repeat(200) { assertTrue(random.nextBits(3) in 0..7) }
        assertEquals(0, random.nextBits(0))
        assertEquals(16, random.nextBytes(ByteArray(16)).size)
        // Fifty longs must include at least two distinct values; this rules out a constant output
        // and is not a test of uniformity.
        assertTrue((1..50).map { random.nextLong() }.toSet().size > 1)
    }

    @Test
    fun resultsHoldTheirValuesAndAreMarkedHandledOnce() {
        val result = ThrowableResult(IllegalStateException("x"))
        assertFalse(result.handled)
        // markHandled returns true only on its first call, so only one caller can claim the
        // result.
        assertTrue(result.markHandled())
        assertFalse(result.markHandled())
        assertTrue(result.handled)
        assertEquals("ThrowableResult[java.lang.IllegalStateException: x]", result.toString())
        var cancelled: Throwable? = null
        val withCancellation = ResultWithCancellation(42) { cancelled = it }
        withCancellation.onCancellation(RuntimeException("c"))
        assertEquals("c", cancelled?.message)
        // Only the prefix is compared, and the rest of the text is left unchecked.
        assertTrue(withCancellation.toString().startsWith("CompletedWithCancellation(result=42,"))
    }

    @Test
    fun varargCallbackAndPropertyDelegate() {
        val count = object : VarargCallback, FunctionBase<Any?> {
            override val arity: Int get() = -1
            // invoke returns how many arguments it got, nulls included: 3 for (1, "a", null).
            override fun invoke(vararg args: Any?): Any? = args.size
        }
        assertEquals(3, count(1, "a", null))
        assertEquals(0, count())
        val delegate = PropertyDelegate { _, property -> "value of ${property.name}" }
        // The delegate receives the property, so it can build its value from the property's name.
        val name: Any by delegate
        assertEquals("value of name", name)
    }
}
