/*
 * Shows the cancel label inside a row, choosing text by commercialOperations and letting tr pick
 * English or Chinese.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 取消按钮文字：commercialOperations 时显示"取消请求"，否则显示"停止等待"。 */
internal class CancelLabelContent(
    private val providers: MutableState<MemoProviders>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading providers.value here recomposes the label whenever the providers state is
        // replaced.
        val enStr = if (providers.value.commercialOperations) "Cancel request" else "Stop waiting"
        val cnStr = if (providers.value.commercialOperations) "取消请求" else "停止等待"
        Text(tr(enStr, cnStr))
    }
}
