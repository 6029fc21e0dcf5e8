// Stand-in for the expo modules API (no usable artifact is served), with only the members this library calls.
package expo.modules.kotlin.jni

import unnamed.CppValueType

/** The types a value may have: any one of [a]. */
class ExpectedType(vararg val a: SingleType) {
    // Plain types, without parameters.
    constructor(vararg types: CppValueType) : this(*types.map { SingleType(it, null) }.toTypedArray())
}

/** One type [a], with its type parameters [b] where it has any. */
class SingleType(val a: CppValueType, val b: Array<ExpectedType>?)
