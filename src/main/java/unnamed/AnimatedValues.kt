package unnamed

import android.content.res.Resources
import android.graphics.Color
import android.graphics.PointF
import android.util.JsonReader
import android.util.JsonToken
import androidx.core.graphics.ColorUtils

/** The animation the values belong to; parsing needs nothing from it. */
class Composition

class Keyframe(val startValue: Any?, val endValue: Any?)

open class AnimatableValue(val tag: Int, val keyframes: List<Keyframe>)

class AnimatableScaledValue(tag: Int, keyframes: List<Keyframe>) : AnimatableValue(tag, keyframes)

object ScreenDensity {
    fun scale() = Resources.getSystem().displayMetrics.density
}

/** Reads one value. The brackets of an array value are already opened by KeyframesParser. */
fun interface ValueParser {
    fun parse(reader: JsonReader, scale: Float): Any?
}

object ValueParsers {
    // A number, as a Float
    val DEFAULT = ValueParser { r, scale -> r.nextDouble().toFloat() * scale }

    // A point [x, y], as a PointF
    val MULTI_DIMENSIONAL = ValueParser { r, scale ->
        PointF(r.nextDouble().toFloat() * scale, r.nextDouble().toFloat() * scale)
    }
}

object ScaleValueParsers {
    val DEFAULT = ValueParsers.DEFAULT
}

object SimpleValueParsers {
    val DEFAULT = ValueParsers.DEFAULT
}

/** Stops as [position, "#rrggbb", position, "#rrggbb", ...]: colorPointCount of them at most. */
class GradientColorParser : ValueParser {
    var colorPointCount = 0

    override fun parse(reader: JsonReader, scale: Float): GradientColor {
        val positions = ArrayList<Float>()
        val colors = ArrayList<Int>()
        while (positions.size < colorPointCount && reader.hasNext()) {
            positions += reader.nextDouble().toFloat()
            colors += Color.parseColor(reader.nextString())
        }
        return GradientColor(positions.toFloatArray(), colors.toIntArray())
    }
}

class GradientColor(val positions: FloatArray, val colors: IntArray) {
    // Each colour blends the two stops around its position; outside them the end colour holds
    fun withPositions(at: FloatArray) = GradientColor(at, IntArray(at.size) { k ->
        when (val i = positions.indexOfFirst { it >= at[k] }) {
            -1 -> colors.last()
            0 -> colors[0]
            else -> ColorUtils.blendARGB(colors[i - 1], colors[i],
                (at[k] - positions[i - 1]) / (positions[i] - positions[i - 1]))
        }
    })
}

object KeyframesParser {
    /**
     * Reads a keyframe array [{"s": start, "e": end}, ...], skipping other fields, or a plain value
     * as one keyframe whose start and end are that value. Values are read by parser; an array
     * value ([x, y], gradient stops) is opened here and its items read by parser.
     */
    fun parse(
        reader: JsonReader,
        composition: Composition,
        scale: Float,
        parser: ValueParser,
        multiDimensional: Boolean
    ): MutableList<Keyframe> {
        val array = reader.peek() == JsonToken.BEGIN_ARRAY
        if (array) reader.beginArray()
        val keyframes = mutableListOf<Keyframe>()
        if (array && reader.peek() == JsonToken.BEGIN_OBJECT) {
            while (reader.hasNext()) {
                var start: Any? = null
                var end: Any? = null
                reader.beginObject()
                while (reader.hasNext()) when (reader.nextName()) {
                    "s" -> start = value(reader, scale, parser)
                    "e" -> end = value(reader, scale, parser)
                    else -> reader.skipValue()
                }
                reader.endObject()
                keyframes += Keyframe(start, end)
            }
        } else {
            val value = parser.parse(reader, scale)
            keyframes += Keyframe(value, value)
        }
        if (array) reader.endArray()
        return keyframes
    }

    private fun value(reader: JsonReader, scale: Float, parser: ValueParser): Any? {
        val array = reader.peek() == JsonToken.BEGIN_ARRAY
        if (array) reader.beginArray()
        return parser.parse(reader, scale).also { if (array) reader.endArray() }
    }
}
