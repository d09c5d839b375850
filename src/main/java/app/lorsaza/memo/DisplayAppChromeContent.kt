/*
 * Lays out the top chrome of the display as a centred column with an optional status capsule above
 * a notice area. The constructor's plain values are snapshots, while the MutableState fields are
 * read during composition, so changing them recomposes the column. The notice area is handed to
 * DisplayAppChromeBoxContent, which gets the shared editor, settings page and dock states so its
 * click handler can write them back. That helper is built fresh on each composition and invoked at
 * once inside BoxWithConstraints, so it receives the constraints scope it needs for measuring.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Holds one frame's worth of inputs. Only the MutableState and MutableIntState fields are shared
 * with, and may be changed by, the notice area.
 */
internal class DisplayAppChromeContent(
    private val showStatus: Boolean,
    private val time: String,
    private val date: String,
    private val condition: MemoWeatherCondition,
    private val temperature: String?,
    private val statusFontSize: Float,
    private val clock: MutableState<Boolean>,
    private val showWeather: MutableState<Boolean>,
    private val connection: MutableState<MemoConnection?>,
    private val receiptError: MutableState<Boolean>,
    private val saveErrorText: String,
    private val displayDensity: Density,
    private val locale: String,
    private val topMessage: String?,
    private val connectionNotice: MemoConnectionNotice,
    private val deviceEditor: MutableState<DeviceEditor?>,
    private val settingsPage: MutableIntState,
    private val dock: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (showStatus) {
                // The clock and weather toggles null out their parts independently, and
                // temperature and font size are always passed. For example, clock on and weather
                // off gives the text "time date" with a null condition.
                MemoWeatherCapsule(
                    if (clock.value) "$time $date" else null,
                    if (showWeather.value) condition else null,
                    temperature,
                    statusFontSize,
                )
            }
            // The notice area is only shown while a connection is tracked or a receipt failed.
            if (connection.value != null || receiptError.value) {
                // fillMaxWidth makes the scope's maxWidth equal the column's full width, and the
                // notice area measures its fixed height against that width.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    DisplayAppChromeBoxContent(
                        saveErrorText,
                        displayDensity,
                        locale,
                        topMessage,
                        connectionNotice,
                        receiptError,
                        deviceEditor,
                        settingsPage,
                        dock,
                    )(this)
                }
            }
        }
    }
}
