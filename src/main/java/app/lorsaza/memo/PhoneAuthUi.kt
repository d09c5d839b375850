/*
 * The pieces MemoCommercialAuthBody draws with: a full-width action button, a labelled field (a
 * password field hides its text until revealed), text links, the provider buttons, the six digit
 * cells behind MemoAuthCodeField, and the rounded card PhoneIsland.
 */
package app.lorsaza.memo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PhoneAuthAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().height(52.dp), enabled = enabled, shape = MemoCorner) { Text(label) }
}

@Composable
internal fun PhoneAuthLabeledField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    hint: String? = null,
) {
    val secret = keyboardType == KeyboardType.Password
    val visible = remember { mutableStateOf(false) }
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        supportingText = hint?.let { { Text(it) } },
        isError = hint != null,
        trailingIcon = if (secret) { { IconButton({ visible.value = !visible.value }) { MemoAuthRevealIcon(visible)() } } } else null,
        visualTransformation = if (secret && !visible.value) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
internal fun AuthLink(text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    TextButton(onClick, modifier, enabled = enabled) { Text(text, color = BrandBlue) }
}

@Composable
internal fun AuthAccountLink(prompt: String, action: String, enabled: Boolean, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(prompt, color = SecondaryInk)
        AuthLink(action, enabled, onClick = onClick)
    }
}

/** One button for each provider the config offers. */
@Composable
internal fun AuthProviderRow(options: MemoPublicAuthOptions, waiting: Boolean) {
    if (options.providers.google) {
        OutlinedButton({ options.onProvider("google") }, Modifier.fillMaxWidth(), enabled = !waiting) {
            Text(tr("Continue with Google", "使用 Google 继续"))
        }
    }
    if (options.providers.apple) {
        OutlinedButton({ options.onProvider("apple") }, Modifier.fillMaxWidth(), enabled = !waiting) {
            Text(tr("Continue with Apple", "使用 Apple 继续"))
        }
    }
}

/** Six cells showing the digits typed so far, with the (transparent) text field laid over them. */
@Composable
internal fun MemoAuthCodeFieldBox(
    value: TextFieldValue,
    error: String?,
    focused: MutableState<Boolean>,
    sanitizedCode: String,
    field: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (index in 0 until 6) {
                val current = focused.value && index == minOf(value.selection.start, 5)
                Surface(
                    Modifier.size(44.dp, 56.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Ice,
                    border = BorderStroke(
                        if (current) 2.dp else 1.dp,
                        when {
                            error != null -> MaterialTheme.colorScheme.error
                            current -> BrandBlue
                            else -> SecondaryInk.copy(alpha = 0.3f)
                        },
                    ),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(sanitizedCode.getOrNull(index)?.toString().orEmpty(), color = Ink, fontSize = 24.sp)
                    }
                }
            }
        }
        field()
    }
}

@Composable
internal fun PhoneIsland(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MemoCorner, color = Paper, shadowElevation = 2.dp) {
        Column(Modifier.padding(16.dp), content = content)
    }
}
