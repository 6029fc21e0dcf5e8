package unnamed

import android.icu.util.ULocale

object LocaleParsing {
    // Lenient: ill-formed subtags are left to validate().
    fun parse(tag: String): LocaleInfo = LocaleInfo(ULocale.forLanguageTag(tag), tag)
}

class LocaleInfo(val uLocale: ULocale, private val tag: String = uLocale.toLanguageTag()) {
    // Throws IllformedLocaleException for a tag that is not well-formed BCP 47.
    fun validate() {
        ULocale.Builder().setLanguageTag(tag)
    }

    // Extension singleton ('u', 'x', ...) to its value.
    fun extensions(): Map<Char, String> = uLocale.extensionKeys.associateWith { uLocale.getExtension(it) }
}

class LocaleSelection(val kind: Int) {
    var locale: LocaleInfo? = null
    var extensions: Map<Char, String>? = null
}
