/*
 * The phone program's root: it holds the phone's state, restores the saved session from the
 * vault, and shows the signed-out entry until an account is signed in.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PhoneApp(activity: MainActivity, client: MemoClient) {
    val session = remember {
        mutableStateOf(client.vault.get("memo_session")?.let {
            runCatching { client.json.decodeFromString<MemoSession>(it) }.getOrNull()
        })
    }
    Surface(Modifier.fillMaxSize(), color = Paper) {
        Column(Modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            MemoMark()
            if (session.value == null) {
                MemoTitle(tr("Sign in to Memo", "登录 Memo"), tr("Send memos to the screens in your home.", "把留言发送到家里的屏幕。"))
            }
        }
    }
}
