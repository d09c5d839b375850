/*
 * Shows the Continue label in the language held by pendingLocale; reading its value lets a change
 * recompose it.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable private fun RowScope.MemoDisplayLocalizedContinueText(pendingLocale: MutableState<String>){Text(MemoLanguage.text("Continue",pendingLocale=pendingLocale.value))}
