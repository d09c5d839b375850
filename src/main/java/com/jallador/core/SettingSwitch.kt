/*
 * Places a label beside a switch; the switch shows the caller's checked value and passes each
 * toggle to onChange.
 */
package com.jallador.core

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A labelled on/off setting. */
@Composable
fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the label the leftover width and pushes the switch to the end.
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
