/*
 * Lays out one scrolling screen of centered content: a mark image, a heading, a sentence built
 * from name, and a button. As an extension on BoxWithConstraintsScope it can read maxWidth to
 * choose the side padding. Every visible string goes through tr with an English text, a Chinese
 * text and locale. The button's only effect is writing false into the shared
 * pairingComplete state.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.pairingCompleteContent(
    locale: String,
    name: MutableState<String>,
    pairingComplete: MutableState<Boolean>
) {
    // Wider screens get more side padding
    val horizontalPadding = if (maxWidth >= 760.dp) 48.dp else 24.dp
    // Vertical scrolling keeps all four items reachable on short screens, and spacedBy with
    // CenterVertically puts 28dp between items and centers the group when it fits. For example, a
    // maxWidth of 800dp gives 48dp side padding, exactly 760dp also gives 48dp, and 700dp gives
    // 24dp.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = horizontalPadding, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GuideArt("auth-memo-mark", Modifier.size(76.dp))
        Text(
            tr("Your screen is connected", "你的设备已连接", locale),
            Modifier.widthIn(max = 960.dp),
            fontSize = 40.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 48.sp
        )
        // The %s in the localized template is filled with name.value. Because name is read here,
        // this text recomposes when name changes.
        Text(
            String.format(
                tr("Your phone is ready to send Memos to %s.", "手机已可向 %s 发送 Memo。", locale),
                name.value
            ),
            Modifier.widthIn(max = 960.dp),
            color = SecondaryInk,
            fontSize = 24.sp,
            textAlign = TextAlign.Center,
            lineHeight = 36.sp
        )
        // A click only sets pairingComplete to false, and whatever observes that state decides
        // what happens next.
        Button(
            onClick = { pairingComplete.value = false },
            modifier = Modifier
                .widthIn(min = 220.dp)
                .heightIn(min = 60.dp),
            shape = RoundedCornerShape(16.dp),
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 12.dp)
        ) { MemoDisplayDoneText(locale) }
    }
}
