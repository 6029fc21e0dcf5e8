// Stand-in for the expo modules API (no usable artifact is served), with only the members this library calls.
package expo.modules.kotlin.jni

/** The value kinds an ExpectedType describes. */
enum class CppType { INT, LONG, DOUBLE, FLOAT, BOOLEAN, STRING, LIST, MAP, PRIMITIVE_ARRAY }

/** The types a value may have: any one of [innerPossibleTypes]. */
class ExpectedType(vararg val innerPossibleTypes: SingleType) {
    // Plain types, without parameters.
    constructor(vararg types: CppType) : this(*types.map { SingleType(it, null) }.toTypedArray())
}

/** One type [expectedCppType], with its type parameters [parameterTypes] where it has any. */
class SingleType(val expectedCppType: CppType, val parameterTypes: Array<ExpectedType>?)
