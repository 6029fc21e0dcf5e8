package unnamed

import com.github.penfeizhou.animation.io.ByteBufferReader
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.ByteString.Companion.encodeUtf8
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, not part of the test run: `mvn -q test -Dtest=WebpFontUtilsExample` runs it
 * under Robolectric, the library's host, and it prints what a few helpers give back.
 */
@RunWith(RobolectricTestRunner::class)
class WebpFontUtilsExample {
    @Test
    fun run() {
        val options = WebpFontUtils.buildOptionsTrie("ab".encodeUtf8(), "ac".encodeUtf8())
        println("options trie of ab, ac: ${options.trie.toList()}")

        // RIFF, size 22, WEBP, then a VP8X chunk of 10 bytes whose flags 0x12 mark an animation
        val header = "RIFF".toByteArray() + byteArrayOf(22, 0, 0, 0) + "WEBPVP8X".toByteArray() +
            byteArrayOf(10, 0, 0, 0, 0x12) + ByteArray(9)
        println("animated WebP: ${WebpFontUtils.isAnimatedWebp(ByteBufferReader(ByteBuffer.wrap(header)))}")

        val locales = arrayOf("de-CH-u-ca-buddhist", "zz-ZZ", "fr")
        println("supported of ${locales.toList()}: ${WebpFontUtils.filterSupportedLocales(locales).toList()}")
        val best = WebpFontUtils.selectBestLocale(arrayOf("zz", "fr-FR-u-nu-arab"))
        println("best locale: ${best.locale!!.uLocale} with extensions ${best.extensions}")

        val folder = Files.createTempDirectory("move").toFile()
        val source = File(folder, "font.ttf").apply { writeText("glyphs") }
        val destination = runBlocking {
            MoveTest.Handler(source).move(MoveParams { MoveTest.Handler(File(folder, "fonts")) })
        }
        println("moved to $destination; source still there: ${source.exists()}")
    }
}
