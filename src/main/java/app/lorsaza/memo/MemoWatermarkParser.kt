package app.lorsaza.memo

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Accepts exactly `event:watermark` followed by one single-line JSON data field
 * `{"revision":N}` with the same non-negative N as the SSE id. Everything else
 * is ignored, including split data fields and unknown event/control names.
 */
internal class MemoWatermarkParser {
    private var event = ""
    private var id = ""
    private var data: String? = null
    private var severalDataLines = false

    /** Feed one stream line without a trailing LF; returns an accepted watermark once. */
    fun line(line: String): Int? {
        // A blank line ends the event, and all fields reset even when nothing is accepted.
        if (line.isEmpty()) {
            val completedData = if (event == "watermark" && !severalDataLines) data else null
            // Malformed JSON becomes null here, and the revision must equal the id, so a missing
            // or non-numeric id rejects it.
            val revision = completedData?.let { runCatching { it.revisionOrNull() }.getOrNull() }
                ?.takeIf { it == id.toIntOrNull() }
            event = ""; id = ""; data = null; severalDataLines = false
            return revision
        }
        // A line without a colon gets an empty value, and only one leading space is stripped.
        val value = line.substringAfter(':', "").removePrefix(" ")
        when (line.substringBefore(':')) {
            "event" -> event = value
            "data" -> { severalDataLines = data != null; data = value }
            "id" -> id = value
        }
        return null
    }

    private fun String.revisionOrNull(): Int? {
        val root = Json.parseToJsonElement(this) as? JsonObject ?: return null
        if (root.size != 1) return null
        val revision = root["revision"] as? JsonPrimitive ?: return null
        if (revision.isString) return null  // 1 is the emitted revision, "1" is not
        return revision.intOrNull?.takeIf { it >= 0 }
    }
}
