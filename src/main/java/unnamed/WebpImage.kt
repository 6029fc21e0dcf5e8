package unnamed

import android.graphics.BitmapFactory
import android.media.ExifInterface
import com.github.penfeizhou.animation.io.FilterReader
import com.github.penfeizhou.animation.io.Reader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Thrown when the data runs out; isAnimatedWebp takes it as a normal end. */
class ReaderEndException : IOException()

/** Reads the four-character codes and little-endian sizes of a RIFF/WebP container. */
class WebpReader(reader: Reader) : FilterReader(reader) {
    private val buf = ByteArray(4)

    // Running out of bytes ends the data, whichever read gets there
    private fun need(count: Long) {
        if (available() < count) throw ReaderEndException()
    }

    override fun skip(total: Long): Long {
        need(total)
        return super.skip(total)
    }

    override fun peek(): Byte {
        need(1)
        return super.peek()
    }

    private fun next4(): ByteArray {
        need(4)
        read(buf, 0, 4)
        return buf
    }

    fun readFourCC() = String(next4(), Charsets.US_ASCII)

    fun matches(fourCC: String) = readFourCC() == fourCC

    fun readChunkSize() = ByteBuffer.wrap(next4()).order(ByteOrder.LITTLE_ENDIAN).int
}

/** A chunk whose payload is skipped; subclasses parse what they need of theirs. */
open class WebpChunk {
    var payloadSize = 0
    var offset = 0

    open fun parse(reader: WebpReader) {}
}

class ExtendedHeaderChunk : WebpChunk() {
    var flags = 0

    override fun parse(reader: WebpReader) {
        // The first payload byte holds the feature flags; peek reads (consumes) one byte
        flags = reader.peek().toInt() and 0xFF
    }

    companion object { const val ID = "VP8X" }
}

class AnimationChunk : WebpChunk() { companion object { const val ID = "ANIM" } }
class FrameChunk : WebpChunk() { companion object { const val ID = "ANMF" } }
class AlphaChunk : WebpChunk() { companion object { const val ID = "ALPH" } }
class LossyChunk : WebpChunk() { companion object { const val ID = "VP8 " } }
class LosslessChunk : WebpChunk() { companion object { const val ID = "VP8L" } }
class IccProfileChunk : WebpChunk() { companion object { const val ID = "ICCP" } }
class XmpChunk : WebpChunk() { companion object { const val ID = "XMP " } }
class ExifChunk : WebpChunk() { companion object { const val ID = "EXIF" } }

class SizeThreshold(val width: Int, val height: Int)

/** An encoded image; parseMetadata reads its size and EXIF rotation from the bytes, once. */
class EncodedImage(private val bytes: ByteArray) {
    var width = 0
        private set
    var height = 0
        private set
    var rotationAngle = 0
        private set
    private var parsed = false

    fun parseMetadata() {
        if (parsed) return
        parsed = true
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        width = options.outWidth
        height = options.outHeight
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        // Orientations 4, 5 and 7 are rotations plus a mirror
        rotationAngle = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            3, 4 -> 180
            5, 6 -> 90
            7, 8 -> 270
            else -> 0
        }
    }
}
