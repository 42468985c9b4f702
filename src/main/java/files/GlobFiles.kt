package files

import java.nio.file.Files
import java.nio.file.Path

object GlobFiles {
    /** Entries directly under this directory matching [glob] (non-recursive). */
    fun Path.listFiles(glob: String = "*"): List<Path> =
        Files.newDirectoryStream(this, glob).use { it.toList() }
}
