package hydraulic.utils.error

/**
 * A problem that the user can act on; its message is meant to be shown to them as it is.
 */
class UserError(message: String, cause: Throwable? = null) : Exception(message, cause)
