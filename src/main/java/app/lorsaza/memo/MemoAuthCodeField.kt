/*
 * Shows a single-line numeric field for a six-digit code whose raw text and cursor are
 * transparent, so the visible digits come from MemoAuthCodeFieldBox inside the decoration box.
 * Every proposed edit goes through memoAuthCodeEdit. It keeps only digits, caps them at six and
 * maps the cursor into the filtered text, and a pasted full code replaces whatever was there. The
 * filtered text is stored in remembered local state and reported through change. The caller's code
 * remains the source of truth, so the local selection is used only while its text equals the
 * sanitized code.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Result of filtering one edit: the digits-only text plus the selection start and end to place in
 * it.
 */
internal data class MemoAuthCodeEdit(
    val text: String,
    val start: Int,
    val end: Int
)

/**
 * Keeps the first six decimal-digit characters, writing each as its numeric value; for example
 * "12-3a45678" gives "123456", and input with no digits gives an empty string.
 */
internal fun memoAuthCodeDigits(value: String): String = buildString {
    for (ch in value) {
        // digitToIntOrNull also accepts non-ASCII Unicode decimal digits, so appending the
        // returned Int writes them as ASCII 0-9.
        ch.digitToIntOrNull()?.let { append(it) }
        if (length == 6) break
    }
}

/**
 * Builds the filtered edit from the text and selection before the change and the text and
 * selection the field proposes.
 */
internal fun memoAuthCodeEdit(
    previous: String,
    previousStart: Int,
    previousEnd: Int,
    incoming: String,
    start: Int,
    end: Int
): MemoAuthCodeEdit {
    // Orders a reversed selection and clamps both ends, so the substrings below stay in range.
    val selectionStart = minOf(previousStart, previousEnd).coerceIn(0, previous.length)
    val selectionEnd = maxOf(previousStart, previousEnd).coerceIn(selectionStart, previous.length)
    val before = previous.substring(0, selectionStart)
    val after = previous.substring(selectionEnd)
    // A full six-digit code inserted over the selection (e.g. a paste) replaces the whole code.
    if (incoming != previous && incoming.length >= before.length + after.length &&
        incoming.startsWith(before) && incoming.endsWith(after)) {
        // The text between the untouched prefix and suffix is what was typed or pasted; for
        // example, previous "12" with the cursor at 2 and incoming "12987654" gives "987654".
        val clipboard = incoming.substring(before.length, incoming.length - after.length)
        val digits = memoAuthCodeDigits(clipboard)
        // This path applies only when the inserted text holds at least six digits, because the
        // helper stops at six, so a one-digit keystroke falls through to the normal path; a full
        // code puts the cursor at the end.
        if (digits.length == 6) return MemoAuthCodeEdit(digits, 6, 6)
    }
    // Otherwise the whole proposed text is filtered and cut to six digits, and each selection edge
    // is mapped separately.
    val restored = memoAuthCodeDigits(incoming)
    return MemoAuthCodeEdit(
        restored,
        memoAuthCodeEditPosition(incoming, restored, start),
        memoAuthCodeEditPosition(incoming, restored, end)
    )
}

// Maps a cursor position in the raw text to the matching position in the digits-only text.
private fun memoAuthCodeEditPosition(
    requestedText: String,
    restoredDigits: String,
    requestedPosition: Int
): Int {
    // Counts the digits before the requested position, so for incoming "1a2" a cursor at 3 maps to
    // 2; the cap keeps the result inside text truncated at six digits.
    val prefix = requestedText.substring(0, requestedPosition.coerceIn(0, requestedText.length))
    return memoAuthCodeDigits(prefix).length.coerceAtMost(restoredDigits.length)
}

@Composable
internal fun MemoAuthCodeField(
    code: String,
    change: (String) -> Unit,
    label: String,
    enabled: Boolean,
    error: String? = null
) {
    // The caller's code may hold non-digits or more than six digits; only the filtered form is
    // displayed.
    val sanitizedCode = memoAuthCodeDigits(code)
    // Created once, so the selection survives recompositions.
    val inputState = remember {
        mutableStateOf(
            TextFieldValue(
                text = sanitizedCode,
                selection = TextRange(sanitizedCode.length)
            )
        )
    }
    // If the caller changed code elsewhere or did not accept the last edit, the local text no
    // longer matches, and the field resets to the caller's code with the cursor at the end.
    val inputValue = if (inputState.value.text == sanitizedCode) {
        inputState.value
    } else {
        TextFieldValue(sanitizedCode, TextRange(sanitizedCode.length))
    }
    val focused = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Edits are compared with inputValue, the value actually shown, and change fires only when
        // the filtered text differs from the caller's raw code, so moving only the cursor reports
        // nothing.
        BasicTextField(
            value = inputValue,
            onValueChange = { requested ->
                val edit = memoAuthCodeEdit(
                    previous = inputValue.text,
                    previousStart = inputValue.selection.start,
                    previousEnd = inputValue.selection.end,
                    incoming = requested.text,
                    start = requested.selection.start,
                    end = requested.selection.end
                )
                inputState.value = TextFieldValue(edit.text, TextRange(edit.start, edit.end))
                if (edit.text != code) change(edit.text)
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused.value = it.isFocused }
                .semantics {
                    contentDescription = label
                    // Announces progress as the number of digits entered out of six, for example
                    // "4/6".
                    stateDescription = "${sanitizedCode.length}/6"
                    error?.let { error(it) }
                },
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            // The real text and cursor are hidden; the decoration box draws the digits.
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = Color.Transparent,
                fontSize = 24.sp,
                textDirection = TextDirection.Ltr
            ),
            cursorBrush = SolidColor(Color.Transparent),
            decorationBox = {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                ) {
                    // Receives the shown value, the focus state, the error and the inner text
                    // field to lay out, since the field itself draws nothing visible.
                    MemoAuthCodeFieldBox(
                        value = inputValue,
                        error = error,
                        focused = focused,
                        sanitizedCode = sanitizedCode,
                        field = it
                    )
                }
            }
        )
        // Shows the error under the field, and the polite live region lets accessibility services
        // announce it when it appears or changes.
        error?.let {
            Text(
                text = it,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
