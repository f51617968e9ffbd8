/*
 * Shows the diagnosis left in SharedViewModel with its photo, certainty and action level, saves it
 * once to the history database, and adds local weather when both a location and a response are
 * available. Once found, the weather sentence is also kept for the PDF export. Saving and building
 * the PDF run on the IO dispatcher; views are set on the main thread.
 */
package com.sellarix.paltoscan.features.result

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.sellarix.paltoscan.R
import com.sellarix.paltoscan.core.ui.SharedViewModel
import com.sellarix.paltoscan.core.utils.LocationHelper
import com.sellarix.paltoscan.data.local.HistoryDatabase
import com.sellarix.paltoscan.data.local.entity.History
import com.sellarix.paltoscan.data.repository.WeatherRepository
import com.sellarix.paltoscan.domain.model.RecognitionResult
import com.sellarix.paltoscan.features.diseaseInfo.DiseaseRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject

/**
 * Resultado del diagnóstico que dejan las pantallas de reconocimiento: lo muestra con el clima
 * local, lo guarda en el historial y exporta la ficha PDF.
 */
class ResultFragment : Fragment(R.layout.fragment_result) {

    @Inject
    lateinit var weatherRepository: WeatherRepository

    @Inject
    lateinit var locationHelper: LocationHelper

    private val sharedViewModel: SharedViewModel by activityViewModels()

    /**
     * Null until showWeather succeeds; a PDF exported before then is made without it.
     */
    private var weatherMessage: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val appContext = context.applicationContext
        // Both factories take the application context, so the objects they build hold no reference
        // to the activity.
        ResultFragment_MembersInjector.create({ WeatherRepository(appContext) }, { LocationHelper(appContext) })
            .injectMembers(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no result, the screen shows nothing and saves nothing.
        val result = sharedViewModel.recognitionResult ?: return
        val photo = sharedViewModel.capturedBitmap

        view.findViewById<ImageView>(R.id.ivResultPhoto).setImageBitmap(photo)
        view.findViewById<TextView>(R.id.tvDiagnosis).text =
            "Diagnóstico: ${DiseaseRepository.getDisplayName(result.diseaseName)}"
        view.findViewById<TextView>(R.id.tvCertainty).text = "Certeza del modelo: ${result.probabilityString}"
        // The second-suspicion view is made visible only when the helper returns text for it.
        DiagnosisPdfHelper.secondSuspicionText(result)?.let {
            view.findViewById<TextView>(R.id.tvSecondSuspicion).apply { text = it; visibility = View.VISIBLE }
        }
        view.findViewById<TextView>(R.id.tvActionLevel).text =
            "Nivel de acción: ${DiagnosisPdfHelper.resolveAgronomicActionSummary(result.diseaseName)}"
        view.findViewById<Button>(R.id.btnExportPdf).setOnClickListener { exportPdf(result, photo) }

        // Runs only on first creation; a recreated fragment has saved state, so rotating the
        // device does not insert the same diagnosis twice.
        if (savedInstanceState == null) {
            val context = requireContext().applicationContext
            // Runs in the fragment's scope rather than the view's, with the application context
            // captured, so the save does not depend on the view.
            lifecycleScope.launch { saveToHistory(context, result, photo) }
        }
        // Uses the view's scope because it writes to a view; the job stops when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch { showWeather(view.findViewById(R.id.tvWeather)) }
    }

    private suspend fun showWeather(weatherView: TextView) {
        // Without a location or a reply, the weather view is left as the layout set it.
        val location = locationHelper.getLastKnownLocation() ?: return
        val message = weatherRepository.getWeatherMessage(location.latitude, location.longitude) ?: return
        weatherMessage = message
        weatherView.text = message
        weatherView.visibility = View.VISIBLE
    }

    private fun exportPdf(result: RecognitionResult, photo: Bitmap?) {
        val context = requireContext()
        lifecycleScope.launch {
            // The PDF is built on IO, and the intent is started back on the main thread.
            val uri = withContext(Dispatchers.IO) {
                DiagnosisPdfHelper.generateAndSharePdf(context, result, photo, weatherMessage = weatherMessage)
            }
            startActivity(DiagnosisPdfHelper.openOrSharePdfIntent(context, uri))
        }
    }

    /** Stores the photo under filesDir/history_images and the diagnosis as a History row. */
    private suspend fun saveToHistory(context: Context, result: RecognitionResult, photo: Bitmap?) =
        withContext(Dispatchers.IO) {
            // One timestamp both names the photo file and fills the row; for example, a save at
            // 1000 ms writes diagnostico_1000.jpg.
            val now = System.currentTimeMillis()
            val imagePath = photo?.let { bitmap ->
                val file = File(File(context.filesDir, "history_images").apply { mkdirs() }, "diagnostico_$now.jpg")
                // JPEG at quality 90; use closes the stream when done.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                file.absolutePath
            }
            // An unknown label yields null, leaving the text columns empty in the row.
            val info = DiseaseRepository.diseaseDatabase[result.diseaseName]
            // use closes this helper after the single insert; the section is always "Enfermedad".
            HistoryDatabase(context).use { database ->
                database.insert(
                    History(
                        diseaseName = result.diseaseName,
                        section = "Enfermedad",
                        description = info?.description,
                        treatment = info?.treatment,
                        prevention = info?.prevention,
                        causes = info?.causes,
                        imagePath = imagePath,
                        timestamp = now
                    )
                )
            }
        }
}
