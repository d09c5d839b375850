/*
 * Hosts the phone UI in Compose and hands incoming intent data to it. onCreate and onNewIntent
 * copy the intent's data URI into oauthCallback and a parsed reminder target into
 * memoReminderTarget, both observable by the composed PhoneApp. The composition supplies a
 * localized context, layout direction and a reduced-motion flag derived from MemoLanguage. Startup
 * state lives in the companion object, so it outlives one activity instance until restartDisplay
 * replaces it.
 */
package app.lorsaza.memo

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

class MainActivity : ComponentActivity() {
    /**
     * Holds the data URI of the latest intent; every intent overwrites it, with null when the
     * intent has no data.
     */
    val oauthCallback = mutableStateOf<Uri?>(null)
    internal val memoReminderTarget = mutableStateOf<MemoReminderTarget?>(null)

    /**
     * Kept at class level so a recreated activity passes the same startup state to MemoLaunch.
     */
    private companion object {
        /** Startup state shared across activity instances; replaced when the display restarts. */
        var startup = MemoStartupState()
    }

    internal fun restartDisplay() {
        // A fresh state is installed before relaunching so the new activity's MemoLaunch starts
        // over instead of reusing the old state.
        startup = MemoStartupState()
        // CLEAR_TASK together with NEW_TASK finishes the activities in the current task, so only
        // the newly started one remains.
        val launch = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(launch)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        oauthCallback.value = intent.data
        MemoLanguage.init(this)
        enableEdgeToEdge()
        val client = MemoClient(applicationContext)
        memoReminderTarget.value = memoReminderTargetFromIntent(applicationContext, intent)
        setContent {
            // Recompose Android resources when the app language changes.
            val tag = MemoLanguage.tag
            // Rebuilt only when the tag changes; reading MemoLanguage.tag above ties recomposition
            // to it.
            val localized = remember(tag) { MemoLanguage.context(this@MainActivity) }
            val rtl = MemoLanguage.resolve(tag).rtl
            val reducedMotion = rememberMemoReducedMotion()
            CompositionLocalProvider(
                LocalContext provides localized,
                LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
                LocalMemoReducedMotion provides reducedMotion,
            ) {
            MemoTheme {
                MemoLaunch(startup, BuildConfig.DISPLAY) { _ ->
                    if (BuildConfig.DISPLAY) DisplayApp(this@MainActivity, client) else PhoneApp(this@MainActivity, client)
                }
            }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        MemoLanguage.init(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        oauthCallback.value = intent.data
        // Unlike onCreate, a null result is ignored here, so an intent without reminder data keeps
        // any pending target.
        memoReminderTargetFromIntent(applicationContext, intent)?.let { memoReminderTarget.value = it }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }
}
