/*
 * Robolectric tests of WebpFontUtils Android helpers: temporary font files in the cache directory,
 * mapping a file Uri to a buffer, copying a raw resource over a file, native scale-type codes,
 * icon tinting and interactivity on Material TextInputLayout and CheckableImageButton, and base-83
 * encoding. Tint helpers are observed through TintRecorder drawables set on the button, so each
 * check reads what the helper passed rather than what got drawn.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView.ScaleType
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidHelpersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The Material views built below are created with this Material theme wrapper.
     */
    private val themed = ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light)

    /**
     * Keeps the last tint list and mode it is given instead of applying them, so assertions see
     * exactly what the helper set.
     */
    private class TintRecorder : ColorDrawable() {
        var tint: ColorStateList? = null
        var mode: PorterDuff.Mode? = null
        override fun setTintList(tint: ColorStateList?) { this.tint = tint }
        override fun setTintMode(mode: PorterDuff.Mode?) { this.mode = mode }
    }

    @Test
    fun createTempFontFileMakesANewEmptyFileEachCall() {
        val first = WebpFontUtils.createTempFontFile(app)!!
        val second = WebpFontUtils.createTempFontFile(app)!!
        assertEquals(app.cacheDir, first.parentFile)
        assertTrue(first.exists() && first.length() == 0L)
        // Two calls must give two distinct existing files, not the same name reused.
        assertTrue(second.exists() && second != first)
    }

    @Test
    fun mapUriToByteBufferMapsTheFileOrGivesNull() {
        val file = File(app.cacheDir, "mapped").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val buffer = WebpFontUtils.mapUriToByteBuffer(app, Uri.fromFile(file))!!
        // Reads all remaining bytes of the mapped buffer; they must be exactly the three bytes
        // written.
        assertArrayEquals(byteArrayOf(1, 2, 3), ByteArray(buffer.remaining()).also { buffer.get(it) })
        // A Uri for a file that does not exist gives null rather than throwing.
        assertNull(WebpFontUtils.mapUriToByteBuffer(app, Uri.fromFile(File(app.cacheDir, "missing"))))
    }

    @Test
    fun copyResourceToFileOverwritesTheTarget() {
        // A raw resource of the android framework package, so the test needs no resource of its
        // own.
        val id = app.resources.getIdentifier("loaderror", "raw", "android")
        val expected = app.resources.openRawResource(id).use { it.readBytes() }
        // The target starts 100 bytes longer than the resource, so equal contents afterwards prove
        // the copy truncates the file rather than writing over its start.
        val target = File(app.cacheDir, "copy").apply { writeBytes(ByteArray(expected.size + 100)) }
        assertTrue(WebpFontUtils.copyResourceToFile(target, app.resources, id))
        assertArrayEquals(expected, target.readBytes())
        // Copying into a path that is a directory fails with false.
        assertFalse(WebpFontUtils.copyStreamToFile(app.cacheDir, expected.inputStream()))
    }

    @Test
    fun toScaleTypeMapsNativeValues() {
        // Codes 0 to 7 map in this order; 4 and 7 both give CENTER.
        assertEquals(
            listOf(ScaleType.FIT_XY, ScaleType.FIT_START, ScaleType.FIT_CENTER, ScaleType.FIT_END,
                ScaleType.CENTER, ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE, ScaleType.CENTER),
            (0..7).map { WebpFontUtils.toScaleType(it) })
    }

    @Test
    fun iconTintsUseTheMergedStatesOfLayoutAndButton() {
        val layout = TextInputLayout(themed).apply { isActivated = true }
        val button = CheckableImageButton(themed).apply { isChecked = true }
        // Only the merged states hold both activated (layout) and checked (button).
        val stateful = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_activated, android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Color.RED, Color.BLUE))
        val icon = TintRecorder()
        button.setImageDrawable(icon)
        WebpFontUtils.applyStatefulIconTint(layout, button, stateful)
        // The list's own default is BLUE; a recorded default of RED shows the tint was resolved
        // for the merged layout and button states.
        assertEquals(Color.RED, icon.tint!!.defaultColor)

        val other = TintRecorder()
        button.setImageDrawable(other)
        WebpFontUtils.applyIconTintAndMode(layout, button, stateful, null)
        assertEquals(Color.RED, other.tint!!.defaultColor)
        // A null mode reaches the drawable as null.
        assertNull(other.mode)
        val plain = ColorStateList.valueOf(Color.GREEN)
        WebpFontUtils.applyIconTintAndMode(layout, button, plain, PorterDuff.Mode.SRC_IN)
        // A list that is not stateful is passed on as the very same object, with the given mode.
        assertSame(plain, other.tint)
        assertEquals(PorterDuff.Mode.SRC_IN, other.mode)

        val bare = CheckableImageButton(themed)
        WebpFontUtils.applyStatefulIconTint(layout, bare, stateful)
        WebpFontUtils.applyIconTintAndMode(layout, bare, plain, PorterDuff.Mode.SRC_IN)
        // A button without a drawable stays without one, and neither helper throws.
        assertNull(bare.drawable)
    }

    @Test
    fun updateIconInteractivityFollowsTheListeners() {
        val icon = CheckableImageButton(themed)
        icon.setOnClickListener {}
        WebpFontUtils.updateIconInteractivity(icon, null)
        // A click listener alone makes the icon focusable and clickable but not long-clickable.
        assertTrue(icon.isFocusable && icon.isClickable && !icon.isLongClickable)

        val longOnly = CheckableImageButton(themed)
        // Only a long-click listener: long-clickable and focusable, not clickable.
        WebpFontUtils.updateIconInteractivity(longOnly) { true }
        longOnly.isPressed = true
        assertTrue(longOnly.isFocusable && longOnly.isLongClickable && !longOnly.isClickable)
        // Setting pressed on the icon that is not clickable has no effect.
        assertFalse(longOnly.isPressed)

        val none = CheckableImageButton(themed)
        WebpFontUtils.updateIconInteractivity(none, null)
        assertFalse(none.isFocusable)
        // With no listeners the icon is neither focusable nor important for accessibility.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, none.importantForAccessibility)
    }

    @Test
    fun encodeBase83WritesMostSignificantDigitFirst() {
        // 100 = 1 × 83 + 17, written in two digits, high first: the expected string shows 1 then
        // H.
        assertEquals("1H", WebpFontUtils.encodeBase83(100, 2))
    }
}
