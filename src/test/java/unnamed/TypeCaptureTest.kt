/*
 * Tests check how wrapWithPairs rewrites an IndexedTypeSubstitution argument by argument against
 * its parameters' variance. They also cover its fallback for other substitutions,
 * wrapTypeProjection with no parameter, and the key strings of buildPathKey. Stub parameters and
 * projections share one ProjectedType, so identity checks can follow it through the wrappers. A
 * call counter on each projection shows when a type is actually read.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ProjectionVariance.IN
import unnamed.ProjectionVariance.INVARIANT
import unnamed.ProjectionVariance.OUT

@RunWith(RobolectricTestRunner::class)
class TypeCaptureTest {
    /**
     * One shared instance lets assertSame prove that a wrapper hands back the very same type.
     */
    private val type = object : ProjectedType {}

    private fun param(v: ProjectionVariance): TypeParameter = object : TypeParameter {
        override fun getVariance() = v
    }

    private inner class Proj(val kind: ProjectionVariance, val star: Boolean = false) : TypeProjection {
        var calls = 0
        override fun projectionKind() = kind
        override fun isStarProjection() = star
        /**
         * calls counts every read, so a test can see when and how often getType runs.
         */
        override fun getType(): ProjectedType = type.also { calls++ }
    }

    @Test
    fun wrapWithPairsWrapsEachArgument() {
        // The four arguments cover one case each: invariant, star, OUT against an OUT parameter,
        // and OUT against an IN parameter.
        val params = arrayOf(param(OUT), param(OUT), param(OUT), param(IN))
        val invariant = Proj(INVARIANT)
        val star = Proj(OUT, true)
        val mismatch = Proj(OUT)
        val args = arrayOf<TypeProjection>(invariant, star, Proj(OUT), mismatch)
        // The flag goes in false and must come out true, while the parameters array is reused as
        // the same instance.
        val result = WebpFontUtils.wrapWithPairs(IndexedTypeSubstitution(params, args, false))
            as IndexedTypeSubstitution
        assertSame(params, result.parameters)
        assertTrue(result.flag)
        val out = result.arguments
        // An invariant projection is returned as the same object, unwrapped.
        assertSame(invariant, out[0])
        // The star projection's type is computed once, when first asked.
        val lazy = out[1].getType() as LazyProjectionType
        // Getting the lazy wrapper does not read the star projection. The first delegate access
        // reads it once, and the second reuses that value, leaving calls at 1.
        assertEquals(0, star.calls)
        assertSame(type, lazy.delegate)
        assertSame(type, lazy.delegate)
        assertEquals(1, star.calls)
        // An OUT projection against an OUT parameter passes its type through without a wrapper.
        assertSame(type, out[2].getType())
        // The variance mismatch wraps the type in a CapturedProjectionType that keeps the original
        // projection.
        assertSame(mismatch, (out[3].getType() as CapturedProjectionType).projection)
    }

    @Test
    fun wrapTypeProjectionKeepsOneWithoutParameter() {
        val projection = Proj(IN)
        // With a null parameter there is nothing to compare against, and the same projection comes
        // back.
        assertSame(projection, WebpFontUtils.wrapTypeProjection(projection, null))
    }

    @Test
    fun wrapWithPairsOnlyWrapsOtherSubstitutions() {
        val other = object : TypeSubstitution {}
        // Any substitution that is not indexed is wrapped whole rather than argument by argument.
        val result = WebpFontUtils.wrapWithPairs(other) as WrappedSubstitution
        assertSame(other, result.substitution)
    }

    @Test
    fun buildPathKey() {
        // A method key joins name and descriptor directly; a field key puts # between name and
        // type.
        assertEquals(MemberSignatureKey("get(I)J"), WebpFontUtils.buildPathKey(MethodSignature("get", "(I)J")))
        assertEquals(MemberSignatureKey("size#I"), WebpFontUtils.buildPathKey(FieldSignature("size", "I")))
    }
}
