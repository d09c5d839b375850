/*
 * The weather city search a display's settings use: a paired display (by its token) finds the
 * cities of the server's list whose name holds the query. Tests fill the list.
 */
package app.lorsaza.memo.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

val MemoServer.weatherCities: MutableList<JsonObject> get() = areas.getOrPut("weatherCities") { mutableListOf<JsonObject>() } as MutableList<JsonObject>

fun MemoServer.displaySettingsRoutes() {
    route("GET", "weather/cities") { call ->
        if (display.displays.none { it.token == call.token }) throw MemoServer.Failure(401, "unauthorized", "Pair this display again.")
        val query = call.query["query"].orEmpty()
        JsonArray(weatherCities.filter { (it["name"] as JsonPrimitive).content.contains(query, ignoreCase = true) })
    }
}
