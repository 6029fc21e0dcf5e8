/*
 * Models type projections and the types they yield. A projection reports its variance, whether it
 * is a star, and its type; ProjectionThunk defers that getType() call, and LazyProjectionType runs
 * such a thunk once, on first read. A captured type pairs a projection with its constructor,
 * nullability and attributes, while substitutions hold parameters beside their argument
 * projections.
 */
package unnamed

enum class ProjectionVariance { INVARIANT, IN, OUT }

interface TypeParameter {
    fun getVariance(): ProjectionVariance
}

interface TypeProjection {
    fun projectionKind(): ProjectionVariance
    fun isStarProjection(): Boolean
    fun getType(): ProjectedType
}

// What a projection's getType() returns.
interface ProjectedType

class SimpleProjection(private val type: ProjectedType) : TypeProjection {
    /**
     * A SimpleProjection is always invariant and never a star; it only hands back the type it was
     * given.
     */
    override fun projectionKind() = ProjectionVariance.INVARIANT
    override fun isStarProjection() = false
    override fun getType() = type
}

// The thunk's type, computed once, when first asked.
class LazyProjectionType(storage: LazyThreadSafetyMode, thunk: () -> ProjectedType) : ProjectedType {
    /**
     * With SYNCHRONIZED storage (StorageHolders.DEFAULT), concurrent first reads run the thunk
     * once and all see the same result.
     */
    val delegate by lazy(storage, thunk)
}

class CapturedProjectionType(
    val projection: TypeProjection,
    val constructor: CaptureConstructor,
    val nullable: Boolean,
    val attributes: TypeAttributeSet
) : ProjectedType

object StorageHolders {
    val DEFAULT = LazyThreadSafetyMode.SYNCHRONIZED
}

/**
 * Calls projection.getType() only when invoked, so as a LazyProjectionType thunk the projection is
 * asked just once.
 */
class ProjectionThunk(val kind: Int, private val projection: TypeProjection) : () -> ProjectedType {
    override fun invoke() = projection.getType()
}

class CaptureConstructor(val projection: TypeProjection)

enum class TypeAttributeSet { EMPTY }

interface TypeSubstitution

class IndexedTypeSubstitution(
    val parameters: Array<TypeParameter>,
    val arguments: Array<TypeProjection>,
    val flag: Boolean
) : TypeSubstitution

class WrappedSubstitution(val substitution: TypeSubstitution, val kind: Int) : TypeSubstitution

abstract class MemberSignature(val name: String, val descriptor: String)

class MethodSignature(name: String, descriptor: String) : MemberSignature(name, descriptor)

class FieldSignature(name: String, descriptor: String) : MemberSignature(name, descriptor)

/**
 * As a data class, two keys are equal when their value strings are equal.
 */
data class MemberSignatureKey(val value: String)
