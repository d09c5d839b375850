/*
 * Maps the selected power action to the matching call on the display power object and returns that
 * call's Boolean result.
 */
package app.lorsaza.memo

internal suspend fun performPowerAction(
    selectedPowerAction: DisplayPowerAction,
    power: MemoDisplayPower
): Boolean = when (selectedPowerAction) {
    DisplayPowerAction.Reboot -> power.reboot()
    DisplayPowerAction.ResetApp -> power.resetApp()
    DisplayPowerAction.FactoryReset -> power.factoryReset()
}
