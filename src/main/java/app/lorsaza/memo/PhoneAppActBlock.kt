/*
 * Runs a suspend action and turns any failure other than cancellation into a message on screen,
 * clearing the busy flag whether or not it succeeded.
 */
package app.lorsaza.memo

import androidx.compose.runtime.MutableState

import com.jallador.core.ApiException

import java.util.concurrent.CancellationException

internal suspend fun phoneAppActBlock(
 block:suspend ()->Unit,error:MutableState<String?>,busy:MutableState<Boolean>
) {
 try { block() }
 catch (c:CancellationException) { throw c }
 catch (e:Exception) { error.value=if (e is ApiException) e.message else tr("Network unavailable. Try again.","网络不可用，请重试。") }
 finally { busy.value=false }
}
