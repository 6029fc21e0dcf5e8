/*
 * Tests fix the flat int array that buildOptionsTrie produces from UTF-8 options and the errors it
 * raises. The result exposes both that array and the options in call order. The cases cover branch
 * ordering, pruning of unreachable options and empty or duplicate input.
 */
package unnamed

import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OptionsTrieTest {
    /**
     * Each string is encoded as a UTF-8 ByteString and spread into the vararg.
     */
    private fun build(vararg options: String) =
        WebpFontUtils.buildOptionsTrie(*options.map { it.encodeUtf8() }.toTypedArray())

    @Test
    fun buildsPrefixAndBranchNodes() {
        val a = 'a'.code
        val b = 'b'.code
        val c = 'c'.code
        // Both arrays differ only in their last two entries. Branch bytes stay ordered b before c
        // whatever the argument order, and only the leaf values follow each option's call
        // position.
        assertArrayEquals(intArrayOf(-1, -1, a, -4, 2, -1, b, c, 0, 1), build("ab", "ac").trie)
        // Out of order, each leaf keeps the caller's index
        assertArrayEquals(intArrayOf(-1, -1, a, -4, 2, -1, b, c, 1, 0), build("ac", "ab").trie)
    }

    @Test
    fun prunesLaterOptionWithEarlierPrefix() {
        val pruned = build("a", "ab")
        // Once a is a full option, the later ab adds nothing to the trie, yet options still lists
        // both in call order.
        assertArrayEquals(intArrayOf(-1, -1, 'a'.code, 0), pruned.trie)
        assertEquals(listOf("a", "ab"), pruned.options.map { it.utf8() })
        // "a" ends at the child node (index 1 in its header), "ab" goes on with 'b'
        val kept = build("ab", "a")
        // In this order both options are kept, and the trie grows by the b branch.
        assertArrayEquals(intArrayOf(-1, -1, 'a'.code, -4, -1, 1, 'b'.code, 0), kept.trie)
        assertEquals(listOf("ab", "a"), kept.options.map { it.utf8() })
    }

    @Test
    fun handlesEmptyAndInvalidOptions() {
        val none = build()
        // Even no options yields a two-entry trie alongside an empty options list.
        assertArrayEquals(intArrayOf(0, -1), none.trie)
        assertEquals(0, none.options.size)
        // runCatching catches any exception type, so only the message is checked. The duplicate's
        // text shows ByteString's own toString.
        val empty = runCatching { build("a", "") }.exceptionOrNull()
        assertEquals("the empty byte string is not a supported option", empty?.message)
        val duplicate = runCatching { build("a", "a") }.exceptionOrNull()
        assertEquals("duplicate option: [text=a]", duplicate?.message)
    }
}
