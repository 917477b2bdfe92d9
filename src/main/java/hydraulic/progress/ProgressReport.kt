package hydraulic.progress

import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream

/**
 * A snapshot of [Progress]; made as `ProgressReport(label)` when the total is unknown.
 */
data class ProgressReport(
  override val label: String,
  override val total: Long? = null,
  override val done: Long = 0,
  override val units: Progress.Units = Progress.Units.BYTES,
) : Progress

/**
 * Passes the bytes through unchanged and, after each read, reports [report] to [tracker] with `done`
 * grown by the bytes read so far.
 */
fun InputStream.withProgress(tracker: Progress.Tracker, report: ProgressReport): InputStream =
  object : FilterInputStream(this) {
    // Starts from [report], so `done` counts on from its value rather than from zero.
    private var current = report

    override fun read(): Int = super.read().also { if (it >= 0) advance(1) }

    // Only positive counts advance, so end of stream (-1) and zero-length reads report nothing.
    override fun read(b: ByteArray, off: Int, len: Int): Int =
      super.read(b, off, len).also { if (it > 0) advance(it.toLong()) }

    private fun advance(bytes: Long) {
      current = current.copy(done = current.done + bytes)
      tracker.report(current)
    }
  }
