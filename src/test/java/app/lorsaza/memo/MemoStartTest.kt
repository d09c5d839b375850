package app.lorsaza.memo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import app.lorsaza.memo.stubs.DeviceKeyStore
import app.lorsaza.memo.stubs.MemoServer
import java.io.File

/**
 * Starts the program from MainActivity, lets the splash end and shows the first screen. It is also
 * the README's start command: it writes target/memo-<flavor>.png and prints what the screen shows.
 * The stub server runs with it, so the sign-in form loads its config and a display can go on to pairing.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MemoStartTest {
    private val server = MemoServer().start()

    init {
        DeviceKeyStore.install()
        // The display program runs on a tablet.
        if (BuildConfig.DISPLAY) RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi")
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsAndShowsTheFirstScreen() {
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
        compose.onNodeWithText(if (BuildConfig.DISPLAY) "Choose a language" else "Sign in to Memo").assertIsDisplayed()
        if (!BuildConfig.DISPLAY) {
            // The sign-in form's config comes from the stub server.
            compose.waitUntil(30_000) { compose.waitForIdle(); "GET config" in server.log }
            compose.waitForIdle()
            compose.onNodeWithText("temporarily unavailable", substring = true).assertDoesNotExist()
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/memo-${BuildConfig.FLAVOR}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
