/*
 * Tests pin down how the locale helpers in WebpFontUtils treat BCP 47 tags under Robolectric. They
 * cover which tags survive each filter, how a tag is shortened until a supported language matches,
 * how the best locale and its extensions are chosen, and that an ill-formed tag raises
 * IllformedLocaleException. Each test passes a fixed array straight to one helper. Only the
 * fallback case reads outside state, the default FORMAT locale.
 */
package unnamed

import android.icu.util.IllformedLocaleException
import android.icu.util.ULocale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalesTest {
    @Test
    fun filterSupportedLocalesKeepsTruncatedMatchesInOrder() {
        // The expected output keeps the tags exactly as given, not shortened. It keeps input order
        // and both copies of the duplicate, while only zz-ZZ is dropped.
        val tags = arrayOf("zz-ZZ", "de-CH-u-ca-buddhist", "en-AQ", "de-CH-u-ca-buddhist")
        assertArrayEquals(
            arrayOf("de-CH-u-ca-buddhist", "en-AQ", "de-CH-u-ca-buddhist"),
            WebpFontUtils.filterSupportedLocales(tags)
        )
    }

    @Test
    fun findSupportedLanguageTruncates() {
        // Shortening starts from the full tag, so de-CH wins when listed. With only de, one more
        // cut matches. With no match the result is the empty string, not null.
        assertEquals("de-CH", WebpFontUtils.findSupportedLanguage("de-CH-x-abc", arrayOf("de-CH", "de")))
        assertEquals("de", WebpFontUtils.findSupportedLanguage("de-CH-x-abc", arrayOf("de")))
        assertEquals("", WebpFontUtils.findSupportedLanguage("de-CH-x-abc", arrayOf("fr")))
    }

    @Test
    fun filterAvailableLocalesNeedsMatchWithoutFallback() {
        // de-AQ is dropped here, so a match reached by falling back to a shorter tag does not
        // count. The Unicode extension on en-US does not stop it matching.
        val tags = arrayOf("de-AQ", "en-US-u-ca-buddhist", "zz")
        assertArrayEquals(arrayOf("en-US-u-ca-buddhist"), WebpFontUtils.filterAvailableLocales(tags))
    }

    @Test
    fun selectBestLocaleTakesFirstMatchWithExtensions() {
        val result = WebpFontUtils.selectBestLocale(arrayOf("zz", "fr-FR-u-nu-arab-x-abc", "de"))
        // zz is skipped and the first matching tag wins over the later de. The locale carries only
        // language and region, while its u and x extensions come back separately, keyed by
        // singleton.
        assertEquals(ULocale("fr_FR"), result.locale!!.uLocale)
        assertEquals(mapOf('u' to "nu-arab", 'x' to "abc"), result.extensions)
    }

    @Test
    fun selectBestLocaleFallsBackToDefaultFormatLocale() {
        val result = WebpFontUtils.selectBestLocale(arrayOf("zz", "de-AQ"))
        // With no match the result falls back to the default FORMAT-category locale, and
        // extensions is null rather than an empty map.
        assertEquals(ULocale.getDefault(ULocale.Category.FORMAT), result.locale!!.uLocale)
        assertNull(result.extensions)
    }

    @Test
    fun malformedTagIsRefused() {
        // A private-use subtag longer than 8 characters is ill-formed.
        val tags = arrayOf("en-US-x-toolongprivate")
        // None of the three entry points skips the bad tag; each lets the parse exception through.
        assertThrows(IllformedLocaleException::class.java) { WebpFontUtils.filterSupportedLocales(tags) }
        assertThrows(IllformedLocaleException::class.java) { WebpFontUtils.filterAvailableLocales(tags) }
        assertThrows(IllformedLocaleException::class.java) { WebpFontUtils.selectBestLocale(tags) }
    }
}
