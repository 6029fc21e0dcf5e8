package unnamed

/** The value kinds an ExpectedType describes. */
enum class CppValueType { INT, LONG, DOUBLE, FLOAT, BOOLEAN, STRING, LIST, MAP, PRIMITIVE_ARRAY }

/** An exception carrying an error code, or null where there is none. */
class CodedException(message: String, val code: Int?) : Exception(message)
