/*
 * Measures how many leading characters of a path form its root, using the platform separator, and
 * reports any positive length as File.isRooted.
 */
package filepath

import java.io.File

private fun rootLength(path: String): Int {
    val separator = File.separatorChar
    // Only the first separator is looked at; where it sits picks the case below.
    val index = path.indexOf(separator)
    return when {
        index == 0 -> { // the path starts from the separator, like /aa/bb
            // A double separator with no further separator, like "//server", falls through to a
            // root of 1.
            if (path.length > 1 && path[1] == separator) { // double separator, like //aa/bb
                // The search starts at 2 to step past the two leading separators.
                val nextIndex = path.indexOf(separator, 2)
                // For example, "//server/share/x" gives 15, and "//server/share" gives its whole
                // length.
                if (nextIndex >= 0) { // network path, like //server/share: the root ends after the third separator
                    val nextNextIndex = path.indexOf(separator, nextIndex + 1)
                    return if (nextNextIndex >= 0) nextNextIndex + 1 else path.length
                }
            }
            1 // the root is just the leading separator
        }
        // For example, "C:\aa" gives 3.
        index > 0 && path[index - 1] == ':' -> index + 1 // drive with separator, like C:\aa
        // With '/' as separator, "C:" has no separator but a colon, so the whole string is the
        // root and the result is 2; "aa/bb" has a separator whose previous character is not a
        // colon, so it falls to 0.
        index == -1 && path.contains(':') -> path.length // drive without separator, like C:
        else -> 0
    }
}

/**
 * With '/' as separator, "/x", "C:" and "//server/share" count as rooted, while "aa/bb" does not.
 */
@Suppress("KDocUnresolvedReference")
/**
 * Returns true if the path of [this] starts with a root component. Named apart from File.isAbsolute,
 * since a member always wins over an extension of the same name.
 */
val File.isRooted: Boolean
    get() = rootLength(path) > 0
