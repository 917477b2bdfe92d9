/*
 * Opens a Shell on a directory, runs the block with it, and always closes it afterwards.
 */
package hydraulic.shell.kotlin

import hydraulic.shell.Shell
import java.nio.file.Path

inline fun <T> Shell(directory: Path = Path.of("."), body: (Shell) -> T): T {
    // use closes the shell even if body throws.
    return Shell(directory).use(body)
}

inline fun <T> Shell(directory: String, body: (Shell) -> T): T {
    return Shell(Path.of(directory)).use(body)
}
