/*
 * The pieces the tablet setup and pairing screens share: the display's canvas colour, the scene
 * art's frame, the brand, the back button, the step progress, the headline and the language list.
 */
package app.lorsaza.memo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val MemoDisplayCanvas = Color(0xFFF5F7FC)

/** The scene's art; it stands as a plain framed panel here. */
@Composable
fun GuideArt(kind: String, modifier: Modifier, large: Boolean = false) {
    Box(modifier.background(Ice, MemoCorner))
}

@Composable
fun MemoTabletBrand(modifier: Modifier = Modifier, centered: Boolean = false, compact: Boolean = false) {
    Row(modifier, horizontalArrangement = if (centered) Arrangement.Center else Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        MemoMark(Modifier.size(if (compact) 28.dp else 36.dp))
        Text(" Lorsaza Memo", color = Ink, fontSize = if (compact) 18.sp else 22.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun MemoTabletBack(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    TextButton(onClick, modifier.heightIn(min = 48.dp)) { Text(label, fontSize = 18.sp) }
}

/** Four bars, one a step; the steps done and the current one are blue. */
@Composable
fun MemoTabletSetupProgress(step: Int, compact: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        repeat(4) {
            Box(Modifier.width(if (compact) 40.dp else 64.dp).height(6.dp).background(if (it <= step) BrandBlue else Ice, RoundedCornerShape(3.dp)))
        }
    }
}

@Composable
fun MemoSetupHeadline(text: String) {
    Text(text, color = Ink, fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp)
}

/** The offered languages, each in its own name; the chosen one is marked. */
@Composable
fun LanguageList(selected: String, onSelect: (String) -> Unit, height: Dp) {
    Column(Modifier.fillMaxWidth().heightIn(max = height).verticalScroll(rememberScrollState())) {
        MemoLanguage.choices.forEach { choice ->
            TextButton({ onSelect(choice.tag) }, Modifier.fillMaxWidth()) {
                Text(
                    choice.label,
                    Modifier.fillMaxWidth(),
                    color = if (choice.tag == MemoLanguage.resolve(selected).tag) BrandBlue else Ink,
                    fontSize = 20.sp,
                    fontWeight = if (choice.tag == MemoLanguage.resolve(selected).tag) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
