/*
 * Pairs used and total amounts and exposes their float ratio.
 */
package app.lorsaza.memo

data class MemoStorageUsage(val used: Long, val total: Long) {
  /**
   * The division is in floats, so a zero total gives NaN or Infinity rather than throwing.
   */
  val fraction: Float
    get() = used.toFloat() / total
}
