/*
 * Holds byte-string options alongside an integer array trie over them.
 */
package unnamed

import okio.ByteString

class SelectOptions(val options: Array<ByteString>, val trie: IntArray)
