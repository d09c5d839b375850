package app.lorsaza.memo

/** The weather the display shows; locationName names the place it was read for. */
data class MemoWeather(val locationName: String? = null)
