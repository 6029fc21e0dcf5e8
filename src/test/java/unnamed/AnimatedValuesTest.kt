/*
 * Tests WebpFontUtils decoders that read JSON into AnimatableValue objects: each decoder gives its
 * tag, a plain value becomes one keyframe with equal start and end, and a keyframe array gives one
 * keyframe per object. Scaled decoders multiply by the display density, 2 under xhdpi, and
 * gradient keyframes with different stop counts come back resampled onto common positions.
 */
package unnamed

import android.graphics.PointF
import android.util.JsonReader
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// xhdpi: the display density is 2
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class AnimatedValuesTest {
    /**
     * An empty Composition; the decoders need nothing from it.
     */
    private val c = Composition()
    /**
     * Opaque red and blue as ARGB ints, for comparing parsed colours.
     */
    private val red = 0xFFFF0000.toInt()
    private val blue = 0xFF0000FF.toInt()

    // Lenient, so that a bare value may stand alone
    private fun r(json: String) = JsonReader(StringReader(json)).apply { isLenient = true }

    // The tag, then each keyframe's start and end
    private fun flat(v: AnimatableValue) =
        listOf<Any?>(v.tag) + v.keyframes.flatMap { listOf(it.startValue, it.endValue) }

    /**
     * A gradient flattened to its positions followed by its colours.
     */
    private fun stops(g: Any?) = (g as GradientColor).positions.toList() + g.colors.toList()

    /**
     * Reads gradients with at most count stops, then lists the tag and, per keyframe, start stops
     * followed by end stops.
     */
    private fun gradients(json: String, count: Int) = WebpFontUtils.decodeCenteredCrop(r(json), c, count)
        .let { v -> listOf(v.tag) + v.keyframes.map { stops(it.startValue) + stops(it.endValue) } }

    @Test
    fun plainValueIsOneKeyframe() {
        assertEquals(listOf(0, 1.5f, 1.5f), flat(WebpFontUtils.decodeSingleSource(r("1.5"), c)))
        assertEquals(listOf(2, 1.5f, 1.5f), flat(WebpFontUtils.decodeSimpleSource(r("1.5"), c)))
        assertEquals(listOf(2, 1.5f, 1.5f), flat(WebpFontUtils.decodeSourceScaled(r("1.5"), c, false)))
        // Same input and tag, but true multiplies by density 2: 1.5 becomes 3.
        assertEquals(listOf(2, 3f, 3f), flat(WebpFontUtils.decodeSourceScaled(r("1.5"), c, true)))
        // Both coordinates of [1, 2] are doubled to PointF(2, 4).
        assertEquals(listOf(3, PointF(2f, 4f), PointF(2f, 4f)),
            flat(WebpFontUtils.decodeDimensionalSource(r("[1, 2]"), c)))
        // With count 2 the two stops are read; a plain gradient is one keyframe, start equal to
        // end.
        assertEquals(listOf(1, listOf(0f, 1f, red, blue, 0f, 1f, red, blue)),
            gradients("""[0, "#ff0000", 1, "#0000ff"]""", 2))
    }

    @Test
    fun keyframeArray() {
        val kf = """[{"s": 1, "e": 2}, {"s": 2, "e": 4}]"""
        assertEquals(listOf(0, 1f, 2f, 2f, 4f), flat(WebpFontUtils.decodeSingleSource(r(kf), c)))
        assertEquals(listOf(2, 1f, 2f, 2f, 4f), flat(WebpFontUtils.decodeSimpleSource(r(kf), c)))
        // Every keyframe value is doubled: 1, 2, 2, 4 become 2, 4, 4, 8.
        assertEquals(listOf(2, 2f, 4f, 4f, 8f), flat(WebpFontUtils.decodeSourceScaled(r(kf), c, true)))
        assertEquals(listOf(3, PointF(2f, 4f), PointF(6f, 8f)),
            flat(WebpFontUtils.decodeDimensionalSource(r("""[{"s": [1, 2], "e": [3, 4]}]"""), c)))
        // A keyframe's other fields (time, easing) are passed over
        assertEquals(listOf(0, 1f, 2f),
            flat(WebpFontUtils.decodeSingleSource(r("""[{"t": 0, "s": 1, "i": {"x": [0.5]}, "e": 2}]"""), c)))
    }

    @Test
    fun gradientsWithDifferentStopsAreMerged() {
        val two = """[0, "#ff0000", 1, "#0000ff"]"""
        // With count 3 the three-stop gradient is read whole.
        val three = """[0, "#ff0000", 0.5, "#00ff00", 1, "#0000ff"]"""
        // [0, 1] and [0, 0.5, 1]: both on [0, 0.5, 1], the first resampled halfway;
        // equal counts stay as parsed
        assertEquals(listOf(1,
            listOf(0f, 0.5f, 1f, red, 0xFF7F007F.toInt(), blue, 0f, 0.5f, 1f, red, 0xFF00FF00.toInt(), blue),
            listOf(0f, 1f, red, blue, 0f, 1f, 0xFF000000.toInt(), 0xFFFFFFFF.toInt())),
            gradients("""[{"s": $two, "e": $three}, {"s": $two, "e": [0, "#000000", 1, "#ffffff"]}]""", 3))
    }
}
