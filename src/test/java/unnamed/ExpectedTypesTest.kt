/*
 * Tests WebpFontUtils mapping of expo TypeDescriptors to ExpectedType: primitive and boxed
 * classes, String, List element and Map value parameters, refusal of unknown or unparameterised
 * classes, merging of alternatives, and primitive array types. Results are compared as strings
 * built by show.
 */
package unnamed

import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.jni.SingleType
import expo.modules.kotlin.types.descriptors.TypeDescriptor
import expo.modules.kotlin.types.descriptors.TypeInfo
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpectedTypesTest {
    /**
     * A descriptor for class c with the given parameter descriptors.
     */
    private fun d(c: Class<*>, vararg p: TypeDescriptor) = TypeDescriptor(TypeInfo(c), p.toList())

    private fun type(c: Class<*>, vararg p: TypeDescriptor) = WebpFontUtils.toExpectedType(d(c, *p))

    // Writes a type as e.g. "LIST<INT|STRING>"; alternatives are joined by '|'.
    private fun show(t: ExpectedType): String = t.innerPossibleTypes.joinToString("|") { s ->
        s.expectedCppType.name + (s.parameterTypes?.joinToString(",", "<", ">") { show(it) } ?: "")
    }

    @Test
    fun toExpectedTypeMapsPrimitiveAndBoxedAlike() {
        for (k in listOf(Int::class, Long::class, Double::class, Float::class, Boolean::class)) {
            val name = k.simpleName!!.uppercase()
            assertEquals(name, show(type(k.javaPrimitiveType!!)))
            // Primitive and boxed classes give the same type, named as the upper-cased Kotlin
            // name, e.g. INT.
            assertEquals(name, show(type(k.javaObjectType)))
        }
        assertEquals("STRING", show(type(String::class.java)))
    }

    @Test
    fun toExpectedTypeMapsListElementAndMapValue() {
        // The List element type becomes the single parameter.
        assertEquals("LIST<INT>", show(type(List::class.java, d(Int::class.javaObjectType))))
        // Only the Map value type is kept; the String key is not recorded.
        assertEquals("MAP<DOUBLE>", show(type(Map::class.java, d(String::class.java), d(Double::class.java))))
    }

    @Test
    fun toExpectedTypeRefusesUnknownClassAndBareList() {
        val e = assertThrows(CodedException::class.java) { type(Date::class.java) }
        // The error message names the refused class.
        assertTrue(e.message!!.contains("java.util.Date"))
        // A List with no element type is refused too.
        assertThrows(CodedException::class.java) { type(List::class.java) }
    }

    @Test
    fun mergeExpectedTypesMergesParametersInFirstSeenOrder() {
        val merged = WebpFontUtils.mergeExpectedTypes(
            type(List::class.java, d(Int::class.java)),
            ExpectedType(CppValueType.STRING, CppValueType.LONG),
            type(List::class.java, d(String::class.java)))
        // Both LIST alternatives merge into one whose parameters are INT then STRING, first seen
        // first; the STRING and LONG alternatives follow in order.
        assertEquals("LIST<INT|STRING>|STRING|LONG", show(merged))
    }

    @Test
    fun mergeExpectedTypesRefusesDifferentParameterCounts() {
        val int = ExpectedType(CppValueType.INT)
        val one = ExpectedType(SingleType(CppValueType.MAP, arrayOf(int)))
        val two = ExpectedType(SingleType(CppValueType.MAP, arrayOf(int, int)))
        // Two MAP alternatives with one and two parameters cannot merge.
        assertThrows(IllegalArgumentException::class.java) { WebpFontUtils.mergeExpectedTypes(one, two) }
    }

    @Test
    fun primitiveArrayTypeRecordsElementType() {
        // The element type is recorded as the parameter of PRIMITIVE_ARRAY.
        assertEquals("PRIMITIVE_ARRAY<FLOAT>", show(WebpFontUtils.primitiveArrayType(CppValueType.FLOAT)))
    }
}
