/*
 * Runs one city search against shared Compose state: sets busy and clears the error, stores the
 * results, and sets a message when none return or the call fails.
 */
package com.jallador.core

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun runCitySearch(
    searchCities: suspend (String) -> List<WeatherLocation>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    results: MutableState<List<WeatherLocation>>,
) {
    busy.value = true
    error.value = null
    try {
        results.value = searchCities(query.value)
        if (results.value.isEmpty()) {
            error.value = "No cities found, or weather is not enabled on the server."
        }
    } catch (failure: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error; the finally
        // block still resets busy.
        if (failure is CancellationException) {
            throw failure
        }
        error.value = "City search is unavailable. Try again later."
    } finally {
        busy.value = false
    }
}
