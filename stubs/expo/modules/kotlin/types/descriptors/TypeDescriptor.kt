// Stand-in for the expo modules API (no usable artifact is served), with only the members this library calls.
package expo.modules.kotlin.types.descriptors

// Data classes, so that a descriptor reads well in error messages.
data class TypeDescriptor(val typeInfo: TypeInfo, val params: List<TypeDescriptor>)

data class TypeInfo(val jClass: Class<*>)
