package app.lorsaza.memo

/** Device power actions. */
enum class DisplayPowerAction { Reboot, ResetApp, FactoryReset }
