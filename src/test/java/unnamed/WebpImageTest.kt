/*
 * Tests build WebP RIFF files byte by byte to check isAnimatedWebp and readWebpChunk: the form
 * check, the VP8X flags byte, truncation, pad bytes and overruns of a chunk's payload. They also
 * write a JPEG into the Robolectric app cache and change its EXIF orientation to check that the
 * size test measures the oriented sides. Finally they check the default threshold of
 * isImageSizeAtLeast.
 */
package unnamed

import android.graphics.Bitmap
import android.media.ExifInterface
import com.github.penfeizhou.animation.io.ByteBufferReader
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebpImageTest {
    // A little-endian size below 256
    private fun le(n: Int) = byteArrayOf(n.toByte(), 0, 0, 0)

    /**
     * A chunk is the four-character id, its size and the payload, with no pad byte appended; tests
     * that need one add it by hand.
     */
    private fun chunk(id: String, vararg payload: Int) =
        id.toByteArray() + le(payload.size) + ByteArray(payload.size) { payload[it].toByte() }

    /**
     * The RIFF size counts the form tag plus the body. An 18-byte VP8X chunk gives 4 + 18 = 22.
     */
    private fun file(body: ByteArray, riff: String = "RIFF", form: String = "WEBP") =
        riff.toByteArray() + le(4 + body.size) + form.toByteArray() + body

    /**
     * The VP8X payload is 10 bytes: the flags byte followed by nine zeros.
     */
    private fun vp8x(flags: Int) = chunk("VP8X", flags, *IntArray(9))

    private fun reader(bytes: ByteArray) = ByteBufferReader(ByteBuffer.wrap(bytes))

    private fun animated(bytes: ByteArray) = WebpFontUtils.isAnimatedWebp(reader(bytes))

    @Test
    fun animationBitOfExtendedHeaderDecides() {
        // 0x12 and 0x10 differ only in bit 0x02, and that bit alone flips the result.
        assertTrue(animated(file(vp8x(0x12))))
        assertFalse(animated(file(vp8x(0x10))))
    }

    @Test
    fun otherOrCutShortFilesAreNotAnimated() {
        // A wrong RIFF tag or form type gives false, not an exception.
        assertFalse(animated(file(vp8x(0x12), riff = "RIFX")))
        assertFalse(animated(file(vp8x(0x12), form = "WEBX")))
        // No extended header before the end
        assertFalse(animated(file(chunk("VP8L", 1, 2))))
        // Cut inside the header's four-character code, before its flags, and inside another payload
        assertFalse(animated(file(vp8x(0x12)).copyOf(14)))
        // The file header is 12 bytes, so 20 ends just after the VP8X id and size, before the
        // flags. 21 cuts the 2-byte VP8L payload after one byte; each cut gives false rather than
        // throwing.
        assertFalse(animated(file(vp8x(0x12)).copyOf(20)))
        assertFalse(animated(file(chunk("VP8L", 1, 2) + vp8x(0x12)).copyOf(21)))
    }

    @Test
    fun readWebpChunkSkipsPadAndRefusesOverrun() {
        // A 3-byte EXIF payload is followed by one pad byte to reach an even length, and then the
        // VP8X chunk.
        val r = WebpReader(reader(chunk("EXIF", 1, 2, 3) + byteArrayOf(0) + vp8x(0x12)))
        assertTrue(WebpFontUtils.readWebpChunk(r) is ExifChunk)
        // The pad byte after the 3-byte payload is skipped
        val header = WebpFontUtils.readWebpChunk(r) as ExtendedHeaderChunk
        // 12 is where VP8X starts: 8 header bytes, 3 payload bytes and 1 pad byte.
        assertEquals(12, header.offset)
        assertEquals(0x12, header.flags)
        // Payload size 0, but parse reads the flags byte
        val e = assertThrows(IOException::class.java) {
            // A byte does follow the header, but it lies outside the declared zero-length payload,
            // so reading the flags fails.
            WebpFontUtils.readWebpChunk(WebpReader(reader(chunk("VP8X") + byteArrayOf(0))))
        }
        assertEquals("Out of chunk area", e.message)
    }

    @Test
    fun exifRotationSwapsSidesOfOrientedSize() {
        // A 1200 x 1600 bitmap is encoded as JPEG into the application's cache folder.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "image.jpg")
        file.outputStream().use {
            Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The numbers fit the 4/3 rule below: 1600 x 1200 scales to 2133 x 1600, clearing 2000 x
        // 1000, while 1200 wide scales to 1600, short of 2000.
        fun fits() = WebpFontUtils.isOrientedSizeAtLeast(EncodedImage(file.readBytes()), SizeThreshold(2000, 1000))
        assertFalse(fits())
        // EXIF orientation 6 is a 90-degree clockwise rotation. saveAttributes rewrites the file,
        // so fits reads the new bytes.
        ExifInterface(file.path).run { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // Now measured as 1600 x 1200
        assertTrue(fits())
        // A null image with a null threshold gives false rather than an exception.
        assertFalse(WebpFontUtils.isOrientedSizeAtLeast(null, null))
    }

    @Test
    fun sizeCheckDefaultsTo2048() {
        // Each side counts 4/3 of its value
        assertTrue(WebpFontUtils.isImageSizeAtLeast(1536, 1536, null))
        // 1536 × 4/3 is exactly 2048 and passes, while 1535 × 4/3 is about 2046.7. One short side
        // is enough to fail against the 2048 that a null threshold implies.
        assertFalse(WebpFontUtils.isImageSizeAtLeast(1535, 1536, null))
    }
}
