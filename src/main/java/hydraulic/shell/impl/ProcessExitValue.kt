package hydraulic.shell.impl

/**
 * Object (singleton instance) for calling [Process]'s [exitValue] method.
 */
internal object ProcessExitValue: (Process) -> Int {
    /**
     * Throws IllegalThreadStateException if the process has not yet terminated.
     */
    override fun invoke(process: Process): Int =
        process.exitValue()
}
