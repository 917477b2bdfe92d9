package hydraulic.shell

import hydraulic.shell.impl.treeImpl
import hydraulic.shell.impl.walkImpl
import hydraulic.shell.impl.wgetImpl
import hydraulic.types.progress.Progress
import java.io.IOException
import java.net.URI
import java.net.http.HttpRequest
import java.nio.file.Path
import java.util.stream.Stream
import org.barfuin.texttree.api.DefaultNode

/**
 * A shell for Kotlin code, working in [directory]. The shell holds nothing open between calls, each
 * call closes what it opens, so [close] has nothing to release.
 */
class Shell(directory: Path) : AutoCloseable {
  /** The working directory, made absolute; relative paths given to the public calls resolve against it. */
  val directory: Path = directory.toAbsolutePath().normalize()

  /** How walks treat symbolic links. */
  enum class SymlinkFollowing {
    NEVER_FOLLOW,
    /** Walks treat it as [NEVER_FOLLOW]. */
    FOLLOW_ARGUMENTS,
    ALWAYS_FOLLOW,
    /** Descends only links whose target lies outside the walked root. */
    FOLLOW_EXTERNAL,
  }

  /**
   * Read by [walk]; a new shell never follows links.
   */
  var symLinkFollowing = SymlinkFollowing.NEVER_FOLLOW

  /** Where downloads report their progress; by default the reports are dropped. */
  var progressTracker = Progress.Tracker { }

  /** Called for each node of a [tree], root included, with its path relative to the tree's root. */
  fun interface TreeAnnotator {
    /**
     * The root arrives as the empty path.
     */
    fun annotate(path: Path, node: DefaultNode)
  }

  class DownloadOptions(
    val url: URI,
    val userAgent: String = "Shell",
    val connectTimeoutSeconds: Long = 30,
    /** Saves the body of a non-200 answer before throwing [HttpException]. */
    val saveErrors: Boolean = false,
    val diskSpacePaddingBytes: Long = 0,
  ) {
    /** A new GET builder on each read, so headers added by one download don't carry to the next. */
    val request: HttpRequest.Builder get() = HttpRequest.newBuilder(url).GET()
  }

  /**
   * The message is "HTTP 404 from " followed by the URL; the status code is kept only in the
   * message.
   */
  class HttpException(statusCode: Int, url: URI) : IOException("HTTP $statusCode from $url")

  /** Draws the tree under [root], "." at the top and children sorted; ANSI colours on request. */
  fun tree(root: Path = directory, annotator: TreeAnnotator? = null, ansiColors: Boolean = false): String =
    treeImpl(directory.resolve(root), annotator, ansiColors)

  /** The paths under [base], following links as [symLinkFollowing] says; close the stream when done. */
  fun walk(base: Path = directory): Stream<Path> = walkImpl(directory.resolve(base))

  /**
   * Downloads [DownloadOptions.url] into the file [to], or into the directory [to] under the name
   * that the server or the URL suggests, and returns the path written.
   */
  fun wget(options: DownloadOptions, to: Path = directory): Path = wgetImpl(options, directory.resolve(to))

  override fun close() {}

  /** The link's target and whether it lies outside [root], by their real paths. */
  internal fun doesSymlinkPointOutsideRoot(link: Path, root: Path): Pair<Path, Boolean> {
    // Both sides become real paths, so a root that itself lies behind a link compares by its
    // target. A dangling link throws here.
    val target = link.toRealPath()
    // Path.startsWith compares whole name elements, so a target at /a/bc is not counted as inside
    // a root /a/b.
    return target to !target.startsWith(root.toRealPath())
  }

  /** Prints [message] to standard error, each `{}` filled with the next of [args]. */
  internal fun log(message: String, args: Array<Any?>) {
    val values = args.iterator()
    // One iterator serves every match, so each `{}` takes the next argument. A null prints as
    // "null", surplus arguments are ignored, and a missing one throws NoSuchElementException.
    System.err.println(message.replace(Regex.fromLiteral("{}")) { values.next().toString() })
  }
}
