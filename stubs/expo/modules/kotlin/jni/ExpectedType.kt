// Stand-in for the expo modules API (no usable artifact is served), with only the members this library calls.
package expo.modules.kotlin.jni

import unnamed.CppValueType

/** The types a value may have: any one of [innerPossibleTypes]. */
class ExpectedType(vararg val innerPossibleTypes: SingleType) {
    // Plain types, without parameters.
    constructor(vararg types: CppValueType) : this(*types.map { SingleType(it, null) }.toTypedArray())
}

/** One type [expectedCppType], with its type parameters [parameterTypes] where it has any. */
class SingleType(val expectedCppType: CppValueType, val parameterTypes: Array<ExpectedType>?)
