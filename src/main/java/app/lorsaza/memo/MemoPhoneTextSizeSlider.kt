/*
 * Shows a preview sentence and a slider for the memo text size. One integer state is the index
 * into the size table for the preview and the label. Each slider move updates that state and saves
 * it in preferences, so the choice persists.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
internal fun MemoPhoneTextSizeSlider(preferences: SharedPreferences, phoneMemoSize: MutableIntState) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(tr("Memo preview", "Memo 预览"), color = SecondaryInk)
        // Line height stays 5 sp above the font size at every step.
        Text(
            tr("Dinner is at six.", "六点吃晚饭。"),
            fontSize = phoneMemoSizes[phoneMemoSize.intValue].sp,
            lineHeight = (phoneMemoSizes[phoneMemoSize.intValue] + 5).sp
        )
        Text(phoneMemoSizeName(phoneMemoSize.intValue), color = BrandBlue)
        // A 0–3 range with two steps gives four stops (0, 1, 2 and 3), and roundToInt turns the
        // float into a valid index.
        Slider(
            value = phoneMemoSize.intValue.toFloat(),
            onValueChange = {
                phoneMemoSize.intValue = it.roundToInt()
                preferences.edit().putInt("memo_text_size", phoneMemoSize.intValue).apply()
            },
            modifier = Modifier.semantics { contentDescription = tr("Memo text size", "Memo 字号") },
            valueRange = 0f..3f,
            steps = 2
        )
    }
}
