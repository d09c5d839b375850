/*
 * Pairs each weather condition with a drawable, a tint colour, an English label and a Chinese
 * label. Unavailable uses the same icon and tint as Cloudy, so only its labels tell the two apart.
 * Snow and Sleet share one tint, the night conditions share another, and Fog matches Cloudy's
 * tint.
 */
package app.lorsaza.memo

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

enum class MemoWeatherCondition(
    @param:DrawableRes val icon: Int,
    val tint: Color,
    val label: String,
    val chinese: String,
) {
    Unavailable(R.drawable.memo_weather_cloud, neutralWeather, "Weather unavailable", "暂时无法获取天气"),
    Sunny(R.drawable.memo_weather_sun, Color(0xFFBA8318), "Sunny", "晴"),
    PartlyCloudy(R.drawable.memo_weather_partly_day, Color(0xFFBA8322), "Partly cloudy", "多云"),
    Cloudy(R.drawable.memo_weather_cloud, neutralWeather, "Cloudy", "阴"),
    Rain(R.drawable.memo_weather_rain, Color(0xFF3382D1), "Rain", "雨"),
    Snow(R.drawable.memo_weather_snow, snowWeather, "Snow", "雪"),
    Sleet(R.drawable.memo_weather_sleet, snowWeather, "Sleet", "雨夹雪"),
    Thunder(R.drawable.memo_weather_thunder, Color(0xFF7D6BB3), "Thunderstorms", "雷暴"),
    ClearNight(R.drawable.memo_weather_night, nightWeather, "Clear night", "夜间晴朗"),
    PartlyCloudyNight(
        R.drawable.memo_weather_partly_night,
        nightWeather,
        "Partly cloudy night",
        "夜间多云",
    ),
    Fog(R.drawable.memo_weather_fog, neutralWeather, "Fog", "雾"),
}
