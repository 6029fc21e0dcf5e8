package unnamed

import okio.Buffer
import okio.ByteString

// okio's ByteString compares as unsigned bytes and prints as [text=...]
typealias ByteSequence = ByteString

// Growable buffer of big-endian 32-bit words
typealias WordBuffer = Buffer

fun ByteSequence.length(): Int = size

fun ByteSequence.byteAt(i: Int): Byte = this[i]

// True when this starts with the first `length` bytes of prefix
fun ByteSequence.startsWith(prefix: ByteSequence, length: Int): Boolean =
    rangeEquals(0, prefix, 0, length)

class SelectOptions(val options: Array<ByteSequence>, val trie: IntArray)
