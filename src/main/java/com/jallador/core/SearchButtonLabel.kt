/*
 * Shows the search button's caption, which switches to a progress text while busy is true.
 */
package com.jallador.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.SearchButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Searching…" else "Search")
}
