/*
 * Shows a setting as a title above a horizontally scrolling row of filter chips and reports the
 * picked option's value through onPick. Which chip is on comes only from the caller's selected
 * string.
 */
package com.jallador.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A titled row of chips, one per (value, label) option; the chip whose value is [selected] is on. */
@Composable
fun SettingChoices(
    title: String,
    selected: String,
    options: List<Pair<String, String>>,
    enabled: Boolean = true,
    onPick: (String) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Chips match by value, not label. If selected matches no value, no chip is on, and
        // duplicate values all light up.
        options.forEach { (value, label) ->
            FilterChip(selected == value, { onPick(value) }, label = { Text(label) }, enabled = enabled)
        }
    }
}
