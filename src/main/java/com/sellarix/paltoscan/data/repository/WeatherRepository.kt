/*
 * Fetches the current temperature and humidity over HTTP for a coordinate and turns them into one
 * Spanish sentence. Every failure, from building the URL to reading the JSON, is logged and
 * becomes null, so callers only need to check for null.
 */
package com.sellarix.paltoscan.data.repository

import android.content.Context
import com.sellarix.paltoscan.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Clima actual (temperatura y humedad relativa) de una API al estilo de Open-Meteo. The base URL is
 * the string resource weather_base_url unless the "settings" preferences hold another under
 * [KEY_BASE_URL].
 */
class WeatherRepository(private val context: Context) {

    /** One Spanish sentence with the current readings, or null when the call fails. */
    suspend fun getWeatherMessage(latitude: Double, longitude: Double): String? = withContext(Dispatchers.IO) {
        try {
            val baseUrl = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, null) ?: context.getString(R.string.weather_base_url)
            val url = URL(
                "$baseUrl/v1/forecast?latitude=$latitude&longitude=$longitude" +
                    "&current=temperature_2m,relative_humidity_2m"
            )
            val connection = url.openConnection() as HttpURLConnection
            // Each timeout is 5000 ms, so connecting and reading can together take about ten
            // seconds before the call gives up.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            val body = try {
                // An HTTP error status makes inputStream throw, which ends in the catch below;
                // disconnect runs either way.
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            val current = JSONObject(body).getJSONObject("current")
            // Locale.US keeps the decimal point whatever the device language; for example 21.46
            // and 63.6 give "21.5 °C" and "64 %", where %% prints the percent sign.
            String.format(
                Locale.US,
                "Temperatura actual de %.1f °C con %.0f %% de humedad relativa en el huerto.",
                current.getDouble("temperature_2m"),
                current.getDouble("relative_humidity_2m")
            )
        } catch (e: Exception) {
            Timber.tag("WeatherRepository").w(e, "No se pudo obtener el clima")
            null
        }
    }

    companion object {
        const val PREFERENCES = "settings"
        const val KEY_BASE_URL = "weather_base_url"
        private const val TIMEOUT_MS = 5000
    }
}
