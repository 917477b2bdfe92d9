/*
 * Builds small directory trees in a JUnit temporary directory and checks the two read-only calls
 * of the shell against them. The first test checks the exact drawn text of `tree`, its ANSI switch
 * and the annotator's relative paths. The second creates one link pointing inside the walked root
 * and one pointing outside it, then compares the paths `walk` returns under three link modes.
 */
package hydraulic.shell

import hydraulic.shell.kotlin.Shell
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.div
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TreeTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `tree sorts every level and annotates each node by its relative path`() {
    (dir / "b" / "z").createDirectories()
    (dir / "b" / "y.txt").createFile()
    (dir / "a.txt").createFile()
    // The root's path relative to itself is empty, so it is annotated "[]"; nested nodes get paths
    // such as "b/z".
    val text = Shell(dir) { it.tree(annotator = { path, node -> node.annotation = "[$path]" }) }
    val expected = """
      .
      []
      ├─── a.txt
      │    [a.txt]
      ╰─── b
           [b]
           ├─── y.txt
           │    [b/y.txt]
           ╰─── z
                [b/z]
      """.trimIndent()
    // `trimIndent` drops the closing newline, which the drawn tree ends with, so one is added
    // back.
    assertEquals(expected + "\n", text)
    assertTrue(Shell(dir) { it.tree(ansiColors = true) }.contains("\u001b["))
    assertFalse(Shell(dir) { it.tree() }.contains("\u001b["))
  }

  @Test
  fun `walk follows links as the symlink mode says`() {
    // The parent of root/inside is root, so this line makes both directories and returns the walk
    // root.
    val root = (dir / "root" / "inside").createDirectories().parent
    (root / "inside" / "i.txt").createFile()
    (dir / "outside").createDirectories()
    (dir / "outside" / "o.txt").createFile()
    (root / "linkIn").createSymbolicLinkPointingTo(root / "inside")
    (root / "linkOut").createSymbolicLinkPointingTo(dir / "outside")

    fun walked(mode: Shell.SymlinkFollowing) = Shell(root) { shell ->
      shell.symLinkFollowing = mode
      // The root relativizes to "", which is why the expected sets contain an empty string; `use`
      // closes the stream.
      shell.walk().use { paths -> paths.map { root.relativize(it).toString() }.toList().toSet() }
    }

    val plain = setOf("", "inside", "inside/i.txt", "linkIn", "linkOut")
    assertEquals(plain, walked(Shell.SymlinkFollowing.NEVER_FOLLOW))
    // linkOut's target lies outside root, so only it is descended; linkIn is still listed but its
    // file is not.
    assertEquals(plain + "linkOut/o.txt", walked(Shell.SymlinkFollowing.FOLLOW_EXTERNAL))
    assertEquals(plain + "linkIn/i.txt" + "linkOut/o.txt", walked(Shell.SymlinkFollowing.ALWAYS_FOLLOW))
  }
}
