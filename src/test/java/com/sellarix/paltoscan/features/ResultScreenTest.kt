package com.sellarix.paltoscan.features

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.sellarix.paltoscan.MainActivity
import com.sellarix.paltoscan.R
import com.sellarix.paltoscan.core.ui.SharedViewModel
import com.sellarix.paltoscan.core.utils.LocationHelper
import com.sellarix.paltoscan.data.local.HistoryDatabase
import com.sellarix.paltoscan.data.repository.WeatherRepository
import com.sellarix.paltoscan.domain.model.RecognitionResult
import com.sellarix.paltoscan.features.result.DiagnosisPdfHelper
import com.sellarix.paltoscan.navController
import com.sellarix.paltoscan.nextStartedTarget
import com.sellarix.paltoscan.startApp
import com.sellarix.paltoscan.stubs.WeatherServerStandIn
import com.sellarix.paltoscan.waitUntil
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first guess is 87.5% and the second 12.7%, which the screen shows truncated to 12%.
     */
    private val result = RecognitionResult("AranitaRoja_Intermediate", 0.875f, "AranitaRoja_Advanced", 0.127f)

    /**
     * The view model is filled before navigating so the result fragment finds the data once it
     * opens.
     */
    private fun showResult(): MainActivity = startApp().also { activity ->
        ViewModelProvider(activity).get(SharedViewModel::class.java).apply {
            recognitionResult = result
            capturedBitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        }
        activity.navController.navigate(R.id.resultFragment)
        waitUntil { activity.findViewById<TextView>(R.id.tvDiagnosis) != null }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * commit writes synchronously, so the new URL is stored before the screen is opened.
     */
    private fun pointWeatherAt(port: Int) = app.getSharedPreferences(WeatherRepository.PREFERENCES, Context.MODE_PRIVATE)
        .edit().putString(WeatherRepository.KEY_BASE_URL, "http://127.0.0.1:$port").commit()

    @Test
    fun resultShowsTheDiagnosisAndIsSavedToHistory() {
        val activity = showResult()
        assertEquals("Diagnóstico: Arañita roja: intermedio", activity.text(R.id.tvDiagnosis))
        assertEquals("Certeza del modelo: 87.5%", activity.text(R.id.tvCertainty))
        assertEquals("Segunda sospecha: Arañita roja: avanzado (12%)", activity.text(R.id.tvSecondSuspicion))
        assertTrue(activity.text(R.id.tvActionLevel).startsWith("Nivel de acción: Umbral Económico"))

        val database = HistoryDatabase(app)
        waitUntil { database.getAll().isNotEmpty() }
        val saved = database.getAll().single()
        assertEquals("AranitaRoja_Intermediate" to "Enfermedad", saved.diseaseName to saved.section)
        assertTrue(saved.treatment!!.contains("acaricida"))
        // The captured image was copied into history_images, and it is the only file there.
        assertEquals(listOf(File(saved.imagePath!!)), File(app.filesDir, "history_images").listFiles()!!.toList())
        database.close()
    }

    @Test
    fun weatherAppearsWhenALocationIsKnownAndTheServerAnswers() {
        // Port 0 lets the system choose a free port, which is read back from the server address.
        val server = WeatherServerStandIn.start(0)
        try {
            pointWeatherAt(server.address.port)
            // The coarse permission and a network-provider location are both set up before the
            // screen opens.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = -33.0; longitude = -71.5 }
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
            val activity = showResult()
            waitUntil { activity.findViewById<View>(R.id.tvWeather).visibility == View.VISIBLE }
            assertEquals("Temperatura actual de 19.3 °C con 38 % de humedad relativa en el huerto.", activity.text(R.id.tvWeather))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun exportOpensTheDiagnosisPdf() {
        val activity = showResult()
        activity.findViewById<View>(R.id.btnExportPdf).performClick()
        val target = activity.nextStartedTarget()
        // Accepts either a view intent's data or a send intent's stream.
        val pdf = target.data ?: target.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.sellarix.paltoscan.provider", pdf.authority)
        val bytes = activity.contentResolver.openInputStream(pdf)!!.use { it.readBytes() }
        assertEquals(1, Loader.loadPDF(bytes).use { it.numberOfPages })
    }

    @Test
    fun locationNeedsAPermissionAndFallsBackToGps() {
        val helper = LocationHelper(app)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER))
        // Without a location permission nothing comes back even though GPS has a fix. Once fine
        // permission is granted, the GPS location is returned because no network location is set.
        assertNull(helper.getLastKnownLocation())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(LocationManager.GPS_PROVIDER, helper.getLastKnownLocation()?.provider)
    }

    @Test
    fun noWeatherServerMeansNoSentence() {
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // request fails and the message is null.
        pointWeatherAt(ServerSocket(0).use { it.localPort })
        assertNull(runBlocking { WeatherRepository(app).getWeatherMessage(-33.0, -71.5) })
    }

    @Test
    fun actionLevelAndSecondSuspicionRules() {
        // The first word of each summary names the case chosen. Staged names choose by their
        // Early, Intermediate or Advanced suffix, an unstaged unknown name gets Validar, and null
        // gets Evaluar.
        val rules = listOf("No es una hoja", "No detectado", "Healthy", "OtherDisease_Early", "X_Intermediate",
            "AranitaRoja_Advanced", "OtherDisease", null).map { DiagnosisPdfHelper.resolveAgronomicActionSummary(it).substringBefore(" ") }
        assertEquals(listOf("Rechazo", "Repetir", "Óptimo", "Alerta", "Umbral", "Prioridad", "Validar", "Evaluar"), rules)
        // A second guess at 5% is dropped, and so is a blank second name.
        assertNull(DiagnosisPdfHelper.secondSuspicionText(result.copy(secondProbability = 0.05f)))
        assertNull(DiagnosisPdfHelper.secondSuspicionText(result.copy(secondDiseaseName = " ")))
    }
}
