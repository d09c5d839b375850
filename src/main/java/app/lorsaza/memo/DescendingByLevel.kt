/*
 * Orders scan results by descending level, so a -40 result precedes -70.
 */
package app.lorsaza.memo

import android.net.wifi.ScanResult

private class DescendingByLevel : java.util.Comparator<ScanResult> {
    override fun compare(a: ScanResult, b: ScanResult): Int = b.level.compareTo(a.level)
}
