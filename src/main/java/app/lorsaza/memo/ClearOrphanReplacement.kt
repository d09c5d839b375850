/*
 * Clears the staged replacement named by the orphan preparation's replacementId.
 */
package app.lorsaza.memo

internal suspend fun clearOrphanReplacement(
    activity: MainActivity,
    client: MemoClient,
    orphan: MemoPhysicalPreparation,
) {
    MemoReplacementStaging(activity, client, orphan.replacementId).clear()
}
