/*
 * Holds the app's current language and turns any language tag into one of the languages listed in
 * the bundled manifest. The tag lives in Compose state, so composables that read it recompose when
 * select changes it. init must run before resolve, select or context, because app and choices are
 * lateinit. init reads manifest.json once and picks a starting tag; context applies that tag to a
 * Context. text reads translations from per-pack asset files and keeps recently used packs cached.
 */
package app.lorsaza.memo

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import android.util.LruCache
import android.view.ContextThemeWrapper
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Manages Memo's language switching at runtime. */
object MemoLanguage {
    /**
     * Starts at en-US until init replaces it with a resolved manifest tag.
     */
    private val tagState = mutableStateOf(DEFAULT_TAG)
    var tag: String
        get() = tagState.value
        private set(value) { tagState.value = value }

    private lateinit var app: Context
    lateinit var choices: List<MemoLocale>
        private set

    private const val DEFAULT_TAG = "en-US"
    /**
     * Parsed packs are keyed by pack name. At most four stay cached, with least recently used
     * evicted, so cycling through more languages reads the asset files again.
     */
    private val packs = LruCache<String, JSONObject>(4)

    private val prefs: SharedPreferences
        get() = app.getSharedPreferences("memo_language", Context.MODE_PRIVATE)

    /** Loads the language manifest once and picks the starting language. */
    fun init(context: Context) {
        app = context.applicationContext
        // The manifest is parsed only on the first call. Later calls still refresh app and
        // recompute tag from the current settings.
        if (!::choices.isInitialized) {
            val manifest = JSONArray(
                app.assets.open("manifest.json")
                    .bufferedReader().use { it.readText() },
            )
            choices = (0 until manifest.length()).map { index ->
                val entry = manifest.getJSONObject(index)
                MemoLocale(
                    tag = entry.getString("tag"),
                    pack = entry.getString("pack"),
                    label = entry.getString("label"),
                    rtl = entry.getBoolean("rtl"),
                )
            }
        }
        // The per-app locale set in the system settings takes priority.
        val systemPin = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.getSystemService(LocaleManager::class.java).applicationLocales[0]?.toLanguageTag()
        } else {
            null
        }
        // Then Memo's saved choice, then the display's locale setting.
        val displayDefault = app.getSharedPreferences(
            "memo_display", Context.MODE_PRIVATE,
        ).getString("locale", null)
        // Sources are tried in order: system per-app locale, saved tag, memo_display locale, then
        // en-US. For example, below Android 13 with nothing saved and no display locale, en-US is
        // used.
        val saved = systemPin
            ?: prefs.getString("tag", null)
            ?: displayDefault
            ?: DEFAULT_TAG
        // Storing the resolved tag rather than the raw one keeps tag equal to a manifest entry.
        tag = resolve(saved).tag
    }

    /** Finds the closest offered language for a language tag. */
    fun resolve(value: String): MemoLocale {
        // An exact match ignores case, so "EN-us" returns the en-US entry.
        choices.find { it.tag.equals(value, true) }?.let { return it }
        val requested = Locale.forLanguageTag(value)
        // Traditional Chinese is detected by script or region. For example, zh-MO maps to
        // zh-Hant-HK, and zh-Hant with no country maps to zh-Hant-TW.
        if (requested.language == "zh" &&
            (requested.script == "Hant" || requested.country in listOf("TW", "MO", "HK"))
        ) {
            val preferred = if (requested.country == "HK" || requested.country == "MO") "zh-Hant-HK" else "zh-Hant-TW"
            return choices.first { it.tag == preferred }
        }
        // Among entries in the same language, the order is: matching script, then fr-FR or
        // sr-Cyrl-RS as that language's default, then the first listed, else en-US.
        val same = choices.filter { Locale.forLanguageTag(it.tag).language == requested.language }
        return same.firstOrNull { requested.script.isNotEmpty() && Locale.forLanguageTag(it.tag).script == requested.script }
            ?: same.firstOrNull { it.tag == "fr-FR" || it.tag == "sr-Cyrl-RS" }
            ?: same.firstOrNull()
            ?: choices.first { it.tag == DEFAULT_TAG }
    }

    /** Persists the selected language and syncs it to the system on Android 13+. */
    fun select(value: String) {
        tag = resolve(value).tag
        prefs.edit().putString("tag", tag).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val manager = app.getSystemService(LocaleManager::class.java)
            val desired = LocaleList.forLanguageTags(tag)
            // The system locale is written only when it differs, so repeated selects leave it
            // unchanged.
            if (manager.applicationLocales != desired) manager.applicationLocales = desired
        }
    }

    /** Wraps the base context in a themed context using the current language. */
    fun context(base: Context): Context {
        // The configuration is copied, so the base context's configuration is not modified.
        val configuration = Configuration(base.resources.configuration)
        val locale = Locale.forLanguageTag(tag)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        val themed = ContextThemeWrapper(base, R.style.MemoTheme)
        // This must happen before the wrapper's resources are first used, because
        // ContextThemeWrapper throws if the override is applied later.
        themed.applyOverrideConfiguration(configuration)
        return themed
    }

    /**
     * Gets bundled source-language copy without falling back to the device's
     * resources. Untranslated strings stay in English; Simplified Chinese always
     * uses its Chinese fallback.
     */
    fun text(source: String, chinese: String = source, language: String = tag): String {
        // Before init, copy is returned untranslated.
        if (!::choices.isInitialized) return source
        val pack = resolve(language).pack
        // The English pack returns the source without reading any asset.
        if (pack == "en") return source
        val translations = packs.get(pack) ?: JSONObject(
            app.assets.open("strings/$pack.json").bufferedReader().use { it.readText() },
        ).also { packs.put(pack, it) }
        // A missing key falls back to the source, except the Hans pack, which falls back to the
        // chinese argument.
        return translations.optString(source, if (pack == "Hans") chinese else source)
    }
}
