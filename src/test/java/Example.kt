import hydraulic.shell.Shell
import hydraulic.shell.kotlin.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.net.URI
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile

/**
 * Usage: DIR [URL]. Downloads URL into DIR when given, printing each progress report and the saved
 * path, then prints DIR's tree with each file's size.
 */
fun main(args: Array<String>) {
  try {
    Shell(args[0]) { shell ->
      shell.progressTracker = Progress.Tracker { println(it) }
      args.getOrNull(1)?.let { url -> println("Saved ${shell.wget(Shell.DownloadOptions(URI(url)))}") }
      // Paths come relative to the tree root, here the shell's directory, so resolving against it
      // finds the file.
      println(shell.tree(annotator = { path, node ->
        val file = shell.directory.resolve(path)
        if (file.isRegularFile()) node.annotation = "${file.fileSize()} bytes"
      }))
    }
  } catch (e: UserError) {
    // Only UserError is caught. Other failures, HttpException included, end main with a stack
    // trace.
    println(e.message)
  }
}
