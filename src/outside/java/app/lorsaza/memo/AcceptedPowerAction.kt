/*
 * Runs the DisplayPowerAction it holds by calling the matching MemoDisplayPower method, and
 * returns that call's Boolean.
 */
package app.lorsaza.memo

import kotlinx.coroutines.CoroutineScope

private class AcceptedPowerAction(
    private val action: DisplayPowerAction,
    private val power: MemoDisplayPower,
) : suspend CoroutineScope.() -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The when is an expression with no else branch, so every DisplayPowerAction needs its own
        // branch here.
        return when (action) {
            DisplayPowerAction.Reboot -> power.reboot()
            DisplayPowerAction.ResetApp -> power.resetApp()
            DisplayPowerAction.FactoryReset -> power.factoryReset()
        }
    }
}
