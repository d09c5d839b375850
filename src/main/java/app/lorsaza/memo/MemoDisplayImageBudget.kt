/*
 * Holds image memory, decode pixel and decoder-parallelism limits plus a low-memory flag.
 */
package app.lorsaza.memo

data class MemoDisplayImageBudget(
    val lowMemory: Boolean,
    val memoryBytes: Int,
    val maxDecodePixels: Long,
    val decoderParallelism: Int
)
