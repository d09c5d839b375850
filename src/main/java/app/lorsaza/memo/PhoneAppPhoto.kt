/*
 * Loads a picked photo's bytes on the IO dispatcher and attaches them to the memo editor. It
 * checks for an open editor before loading and again after, so nothing is read without one.
 */
package app.lorsaza.memo

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun takePhoto(editorSession: MutableState<MemoEditorSession?>, session: MutableState<MemoSession?>, devicesLoaded: MutableState<Boolean>, devices: MutableState<List<MemoDisplay>>, activity: MainActivity, uri: Uri, error: MutableState<String?>) {
  val started = activeEditor(editorSession, session, devicesLoaded, devices) ?: return
  val bytes = withContext(Dispatchers.IO) { photoBytes(activity, uri) }
  // Only apply the photo if the same editor is still active after loading.
  val current = activeEditor(editorSession, session, devicesLoaded, devices)?.takeIf { it.id == started.id } ?: return
  // Each applied photo gets a new random photoKey, even if the same bytes are picked again.
  phoneAppEdit(editorSession, session, devicesLoaded, devices, error, current.copy(image = bytes, photoUploadId = UUID.randomUUID().toString()))
}
