package unnamed

/** An exception carrying an error code, or null where there is none. */
class CodedException(message: String, val code: Int?) : Exception(message)
