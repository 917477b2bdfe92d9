package hydraulic.types.progress

/**
 * How far a piece of work has got.
 */
interface Progress {
  val label: String

  /** Null when the total is not known. */
  val total: Long?
  val done: Long
  val units: Units

  /**
   * BYTES is the only unit and is [ProgressReport]'s default.
   */
  enum class Units { BYTES }

  /** Receives each [Progress] of the work it is handed to. */
  fun interface Tracker {
    fun report(progress: Progress)
  }
}
