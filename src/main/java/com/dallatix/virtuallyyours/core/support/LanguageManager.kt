package com.dallatix.virtuallyyours.core.support

import android.content.Context
import com.dallatix.virtuallyyours.core.models.Language
import java.util.Locale

/** The content languages and the current one, which is kept across starts. */
class LanguageManager private constructor(private val context: Context) {

    private var current: Language? = null

    /** The current language: the stored one, else the first in the DB. */
    var currentLanguage: Language
        get() = current ?: load().also { current = it }
        set(value) {
            current = value
            Db.prefs(context).edit().putString(KEY, value.code).apply()
        }

    private fun storedCode(): String? = Db.prefs(context).getString(KEY, null)

    private fun load(): Language {
        val code = storedCode()
        return Language.QueryManager.getLanguage(code)
            ?: Language.QueryManager.getAllAvailableLanguages().firstOrNull()
            ?: Language(-1, code ?: Locale.getDefault().language, "")
    }

    /**
     * Adds each of [locales] (and [defaultLocale]) to the DB if absent, described by its own name
     * ("Italiano", "English"); [defaultLocale] becomes current unless a stored current one exists.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setLanguages(locales: List<Locale>, defaultLocale: Locale, version: Int) {
        (locales + defaultLocale).forEach { Language.QueryManager.addLanguage(it.language, describe(it)) }
        currentLanguage = Language.QueryManager.getLanguage(storedCode())
            ?: Language.QueryManager.getLanguage(defaultLocale.language)!!
    }

    private fun describe(locale: Locale): String =
        locale.getDisplayLanguage(locale).replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }

    companion object {
        private const val KEY = "current_language"
        private var instance: LanguageManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LanguageManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: LanguageManager(app).also { instance = it }
        }

        /** Needs VirtuallyYoursConfigurator.init first. */
        @JvmStatic
        fun getInstance(): LanguageManager =
            instance ?: getInstance(VirtuallyYoursConfigurator.getInstance().context)
    }
}
