/*
 * Shared building blocks for the memo screens: a Material 3 light theme built from a fixed
 * palette, card, title, button and icon composables, a digits-only code field, and helpers for
 * date and time pickers, QR bitmaps, localized date labels and pairing-code parsing. All visible
 * text goes through tr, which asks MemoLanguage for the string matching the current tag at each
 * call. Schedule values travel as ISO LocalDateTime strings: pickSchedule parses and rewrites
 * them, and memoDateLabel parses them for display, so both need the format LocalDateTime.toString
 * produces.
 */
package app.lorsaza.memo

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.format.DateFormat
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallador.core.LorsazaTypography
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

val BrandBlue = Color(0xFF265BFF)
val Paper = Color(0xFFFFFFFF)
val Ink = Color(0xFF15223B)
val SecondaryInk = Color(0xFF53647A)
val Ice = Color(0xFFEBF1FF)
val Night = Color(0xFF101B2D)

val MemoCorner = RoundedCornerShape(20.dp)

/**
 * Maps every container and variant role to Ice or near-white tones, so all surfaces stay light
 * whatever component is used.
 */
@Composable fun MemoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = BrandBlue,
            onPrimary = Color.White,
            primaryContainer = Ice,
            onPrimaryContainer = Ink,
            secondary = BrandBlue,
            secondaryContainer = Ice,
            onSecondaryContainer = BrandBlue,
            tertiary = SecondaryInk,
            tertiaryContainer = Ice,
            onTertiaryContainer = Ink,
            background = Paper,
            onBackground = Ink,
            surface = Color.White,
            onSurface = Ink,
            surfaceVariant = Ice,
            onSurfaceVariant = SecondaryInk,
            surfaceTint = BrandBlue,
            outline = Color(0xFF9DAABB),
            outlineVariant = Color(0xFFDFE6F2),
            surfaceContainer = Color(0xFFF5F8FE),
            surfaceContainerHigh = Color(0xFFF8FAFF),
            surfaceContainerHighest = Ice,
            surfaceContainerLow = Color(0xFFF8FAFF),
            surfaceContainerLowest = Paper,
        ),
        typography = LorsazaTypography,
        content = content,
    )
}

@Composable fun MemoPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Positional arguments are modifier, shape and colour; children are laid out with 18dp padding
    // and 12dp gaps.
    Surface(modifier.fillMaxWidth(), MemoCorner, Color.White,
        border = BorderStroke(1.dp, Color(0xFFE0E7F1))) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start, content = content)
    }
}

@Composable fun MemoTitle(title: String, subtitle: String? = null) {
    Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
    // A null subtitle leaves out the second Text entirely rather than showing an empty line.
    subtitle?.let { Text(it, color = SecondaryInk, fontSize = 15.sp, lineHeight = 20.sp) }
}

@Composable fun MemoAction(label: String, enabled: Boolean = true, click: () -> Unit) {
    // The 48dp minimum height keeps the button tappable even with a short label.
    Button(click, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled,
        shape = RoundedCornerShape(14.dp)) { Text(label) }
}

@Composable fun MemoMark(modifier: Modifier = Modifier) {
    // A null content description marks the image as decorative for accessibility services.
    Image(painterResource(R.drawable.memo_icon), null,
        modifier.size(56.dp).clip(RoundedCornerShape(14.dp)))
}

/**
 * The default language is read from MemoLanguage.tag on every call, so results follow a language
 * change without restarting.
 */
internal fun tr(en: String, zh: String, language: String = MemoLanguage.tag) = MemoLanguage.text(en, zh, language)

/** Labels the phone's prompts share. */
internal object Phone {
    // A getter rather than a stored value, so the label is translated again on each access.
    val cancel get() = tr("Cancel", "取消")
}

internal fun pickDate(context: Context, value: LocalDate, onDate: (LocalDate) -> Unit) {
    // The platform dialog counts months from zero: monthValue 3 is passed in as 2, and a picked
    // month of 2 comes back as 3.
    DatePickerDialog(context, { _, year, month, day -> onDate(LocalDate.of(year, month + 1, day)) },
        value.year, value.monthValue - 1, value.dayOfMonth).show()
}

internal fun pickSchedule(context: Context, value: String, allDay: Boolean, change: (String) -> Unit) {
    // A value that isn't ISO local date-time throws here, before any dialog appears.
    val current = LocalDateTime.parse(value)
    // change runs only from the last dialog's callback. All-day entries keep the picked date at
    // midnight, while timed ones open a time picker seeded with the old hour and minute, using the
    // system's 24-hour setting.
    pickDate(context, current.toLocalDate()) { date ->
        if (allDay) change(date.atStartOfDay().toString())
        else TimePickerDialog(context, { _, hour, minute ->
            change(date.atTime(hour, minute).toString())
        }, current.hour, current.minute, DateFormat.is24HourFormat(context)).show()
    }
}

internal fun qrBitmap(value: String): Bitmap {
    // Matrix lookups take x then y, so pixel index 297 reads column 1 of row 1.
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 296, 296)
    // Row-major pixels: black for set modules, white otherwise.
    val pixels = IntArray(296 * 296) { if (matrix[it % 296, it / 296]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(pixels, 296, 296, Bitmap.Config.ARGB_8888)
}

internal fun memoDateLabel(value: String, allDay: Boolean): String {
    val date = LocalDateTime.parse(value)
    // All-day entries show only a short date, while others add a short time.
    val formatter = if (allDay) DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
        else DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
    // The locale comes from the app's language tag, not the device default, so labels match the
    // rest of the UI.
    return date.format(formatter.withLocale(Locale.forLanguageTag(MemoLanguage.tag)))
}

@Composable fun MemoCodeField(code: String, active: Boolean = false, change: (String) -> Unit) {
    val label = tr("Verification code", "验证码")
    Text(label, style = MaterialTheme.typography.labelLarge)
    // Each character's digit value is kept and everything else dropped, then the result is cut to
    // 12 characters. For example, "12a-34" becomes "1234", and Unicode decimal digits from other
    // scripts turn into ASCII ones.
    BasicTextField(code, { value ->
        change(value.mapNotNull { it.digitToIntOrNull()?.toString() }.joinToString("").take(12))
    }, Modifier.fillMaxWidth().semantics { contentDescription = label },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        decorationBox = { innerTextField ->
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Ice,
                border = BorderStroke(if (active) 2.dp else 1.dp, if (active) BrandBlue else Color(0xFFDFE6F2))) {
                // When active, the border grows from 1dp to 2dp and turns BrandBlue.
                Box(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) { innerTextField() }
            }
        })
}

// Accepts a bare eight-digit code or a lorsaza-memo://pair link carrying one.
internal fun pairingCode(value: String): String? {
    // Dropping spaces and hyphens lets "1234 5678" and "1234-5678" both reduce to "12345678".
    val compact = value.filterNot { it.isWhitespace() || it == '-' }
    if (compact.matches(Regex("[0-9]{8}"))) return compact
    // The link is parsed from the raw input, not the compacted text.
    val link = Uri.parse(value)
    if (link.scheme == "lorsaza-memo" && link.host == "pair")
        // The query value is not compacted, so it must already be exactly eight ASCII digits. A
        // hyphenated code in a link yields null.
        return link.getQueryParameter("code")?.takeIf { it.matches(Regex("[0-9]{8}")) }
    return null
}
