/*
 * Runs a local HTTP server before each test and stops it after, with one handler whose answer
 * depends on the request path, and drives `wget` against it. The first test checks the saved
 * file's name, its content and the last progress count; the second checks the exceptions and which
 * files are left on disk.
 */
package hydraulic.shell

import com.sun.net.httpserver.HttpServer
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WgetTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var server: HttpServer
  /**
   * Lazy, so the shell is built only after JUnit has filled in `dir`.
   */
  private val shell by lazy { Shell(dir) }

  /**
   * Answers "body of PATH"; /named and /unsafe suggest a name, /missing is a 404, /huge claims a petabyte,
   * /moved redirects to a path ending in an encoded "..".
   */
  @BeforeEach
  fun start() {
    // Port 0 lets the system pick a free port; `options` reads it back from the server's address.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      // Headers are added before `sendResponseHeaders`, as they must be sent with the status line.
      if (path == "/moved") exchange.responseHeaders.add("Location", "/files/%2E%2E")
      val body = "body of $path".toByteArray()
      val suggested = mapOf("/named" to "\"report.txt\"", "/unsafe" to "\"../x\"")[path]
      if (suggested != null) exchange.responseHeaders.add("Content-Disposition", "attachment; filename=$suggested")
      val status = mapOf("/missing" to 404, "/moved" to 302)[path] ?: 200
      // /huge declares 1 shl 50 bytes (1,125,899,906,842,624) yet writes no body, so only the
      // space check can stop it.
      exchange.sendResponseHeaders(status, if (path == "/huge") 1L shl 50 else body.size.toLong())
      if (path != "/huge") exchange.responseBody.write(body)
      exchange.close()
    }
    server.start()
  }

  @AfterEach
  fun stop() = server.stop(0)

  private fun options(path: String, saveErrors: Boolean = false) =
    Shell.DownloadOptions(URI("http://127.0.0.1:${server.address.port}$path"), saveErrors = saveErrors)

  @Test
  fun `wget names the file from the server, the URL or the target`() {
    val reports = mutableListOf<Progress>()
    shell.progressTracker = Progress.Tracker { reports += it }
    val named = shell.wget(options("/named"))
    assertEquals(dir / "report.txt", named)
    assertEquals("body of /named", named.readText())
    // 14 is the length of "body of /named": 8 bytes of "body of " plus 6 of "/named".
    assertEquals(14L, reports.last().done)
    // The suggested "../x" is not used; the file takes its name from the URL's last segment
    // instead.
    assertEquals(dir / "unsafe", shell.wget(options("/unsafe")))
    assertEquals(dir / "index.html", shell.wget(options("/")))
    // The redirect is followed; the handler sees the decoded path "/files/..", hence this body.
    assertEquals("body of /files/..", shell.wget(options("/moved")).readText())
    assertEquals(dir / "given.bin", shell.wget(options("/named"), Path.of("given.bin")))
    assertEquals("body of /named", (dir / "given.bin").readText())
  }

  @Test
  fun `wget errors`() {
    val missing = assertThrows(Shell.HttpException::class.java) { shell.wget(options("/missing")) }
    assertTrue(missing.message!!.contains("404"))
    assertFalse((dir / "missing").exists())
    assertThrows(Shell.HttpException::class.java) { shell.wget(options("/missing", saveErrors = true)) }
    assertEquals("body of /missing", (dir / "missing").readText())

    val huge = assertThrows(IOException::class.java) { shell.wget(options("/huge")) }
    assertTrue(huge.message!!.startsWith("Insufficient disk space"))
    assertFalse((dir / "huge").exists())

    // Binding and closing a socket yields a port on which nothing listens, so the connection fails
    // and surfaces as `UserError`.
    val closedPort = ServerSocket(0, 0, server.address.address).use { it.localPort }
    val url = URI("http://127.0.0.1:$closedPort/")
    assertThrows(UserError::class.java) { shell.wget(Shell.DownloadOptions(url)) }
  }
}
