/*
 * Downloads a URL to a file with the JDK HTTP client, following redirects and keeping cookies for
 * the one request. wgetImpl sends the request, rejects non-200 replies unless errors are to be
 * saved, and checks the announced length against free disk space. It then picks the file name and
 * streams the body to disk with progress reporting. The response body is closed on each early
 * exit.
 */
package hydraulic.shell.impl

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.CookieManager
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.div
import kotlin.io.path.fileStore
import kotlin.io.path.isDirectory
import kotlin.io.path.outputStream

private val illegalNameSuggestions = listOf("..", ".", "|", "~", "")

/** Whether [name] is no usable file name, or one that could land outside the target directory. */
private fun isUnsafeFileName(name: String) =
  name.contains('/') || name.contains('\\') || name in illegalNameSuggestions || name.isBlank()

internal fun Shell.wgetImpl(options: Shell.DownloadOptions, to: Path): Path {

  val client = HttpClient.newBuilder()
    .followRedirects(HttpClient.Redirect.ALWAYS)
    .cookieHandler(CookieManager())
    .connectTimeout(Duration.ofSeconds(options.connectTimeoutSeconds))
    .build()

  log("wget {}    (as {})", arrayOf(options.url, options.userAgent))

  val response = try {
    client.send(options.request.header("User-Agent", options.userAgent).build(), HttpResponse.BodyHandlers.ofInputStream())
  } catch (e: ConnectException) {
    // Only connection failures become a UserError naming scheme and host; other IOExceptions from
    // send propagate unchanged.
    throw UserError("Could not connect to ${options.url.scheme}://${options.url.authority}", e)
  }
  if (response.statusCode() != 200 && !options.saveErrors) {
    response.body().close()
    throw Shell.HttpException(response.statusCode(), options.url)
  }

  // Content-Length is ignored unless exactly one value is present; it is decimal, leading zeros too.
  val contentLength = response.headers().map()["Content-Length"]?.singleOrNull()?.toLong()

  // The parent's store is used because `to` may not exist yet; a single-segment relative path has
  // no parent, so `to` itself is queried.
  val destinationStore = (to.parent ?: to).fileStore()
  val availableDiskSpace = destinationStore.usableSpace
  // Padding raises the limit: with 100 bytes free and padding 10, a length of 110 passes and 111
  // fails.
  if (contentLength != null && contentLength > availableDiskSpace + options.diskSpacePaddingBytes) {
    response.body().close()
    throw IOException("Insufficient disk space: server indicates the file is ${contentLength} bytes but the destination path ($to) has only $availableDiskSpace bytes available.")
  }

  val dispositionName = extractFileNameFromContentDisposition(response)
  // Example: "/files/a.zip/" splits to ["", "files", "a.zip", ""] and yields "a.zip"; a bare "/"
  // gives an empty list and null. A redirect may end in a dot segment or a decoded backslash, so
  // those are rejected as for the suggested name.
  val urlName = response.uri().path.split('/')
    .takeIf { it.size > 1 }
    ?.dropLastWhile(String::isBlank)
    ?.lastOrNull()
    ?.takeUnless(::isUnsafeFileName)

  // A non-directory target is used as the file path as given. The server's suggested name is only
  // used on a 200 reply, so saved error pages fall back to the URL name or index.html.
  val destinationPath = if (to.isDirectory().not()) {
    to
  } else if (response.statusCode() == 200 && dispositionName != null) {
    log("Server suggested file name of {}", arrayOf(dispositionName))
    to.div(dispositionName)
  } else if (urlName != null) {
    to.div(urlName)
  } else {
    to.div("index.html")
  }

  val label = "Downloading ${destinationPath.fileName}"

  val output = try {
    destinationPath.outputStream()
  } catch (e: IOException) {
    response.body().close()
    throw e
  }
  output.use { out ->
    val report = if (contentLength != null) {
      ProgressReport(label, contentLength, 0L, Progress.Units.BYTES)
    } else {
      ProgressReport(label)
    }
    response.body().withProgress(progressTracker, report).use { inputWithProgress ->
      inputWithProgress.transferTo(out)
    }
  }
  // With saveErrors set, the error body has already been written to destinationPath before this
  // exception is thrown.
  if (response.statusCode() != 200) {
    throw Shell.HttpException(response.statusCode(), options.url)
  }
  return destinationPath
}

/**
 * Accepts only a single Content-Disposition value whose first "; "-separated part is exactly
 * attachment and which has exactly one filename= parameter; anything else yields null.
 */
private fun extractFileNameFromContentDisposition(response: HttpResponse<InputStream>): String? {
  return response.headers().map()["Content-Disposition"]
    ?.singleOrNull()
    ?.split("; ")
    ?.also { parts -> if (parts[0] != "attachment") return null }
    ?.singleOrNull { it.startsWith("filename=") }
    ?.removePrefix("filename=")
    ?.let { text ->
      when {
        // Quotes are stripped only when both ends have one; a lone quote passes both tests,
        // becomes an empty name and is rejected below.
        text.startsWith('"') && text.endsWith('"') -> text.substring(1 until text.lastIndex)
        else -> text
      }
    }
    ?.takeUnless {
      isUnsafeFileName(it)
    }
}
