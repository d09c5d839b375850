package app.lorsaza.memo

import android.util.Log
import androidx.compose.runtime.State

/** Logs a sync event with the health stage, failure count and link state it happened in. */
internal fun logSync(health: State<MemoSyncHealth?>, link: State<DisplayLink?>, event: String, cause: Throwable? = null) {
    Log.i("MemoSync", "$event stage=${health.value?.stage} failures=${health.value?.failures} " +
        "validated=${link.value?.validated} cause=${cause?.javaClass?.simpleName}")
}
