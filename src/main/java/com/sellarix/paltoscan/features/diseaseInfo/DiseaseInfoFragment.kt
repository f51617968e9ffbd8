/*
 * Renders the catalog text of one label, or of every label, as HTML in a single TextView, together
 * with an optional stored photo.
 */
package com.sellarix.paltoscan.features.diseaseInfo

import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sellarix.paltoscan.R

/**
 * Ficha de una etiqueta del clasificador (argumento "diseaseName", foto opcional en "imagePath");
 * sin argumentos muestra la guía con todas las etiquetas.
 */
class DiseaseInfoFragment : Fragment(R.layout.fragment_disease_info) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val diseaseName = arguments?.getString("diseaseName")
        // Guide mode walks the map keys in their declaration order.
        val keys = if (diseaseName != null) listOf(diseaseName) else DiseaseRepository.diseaseDatabase.keys
        view.findViewById<TextView>(R.id.tvDiseaseName).text =
            if (diseaseName != null) DiseaseRepository.getDisplayName(diseaseName) else "Guía fitosanitaria"
        // A key missing from the catalog is dropped, so an unknown diseaseName shows its raw name
        // over an empty body.
        val details = keys.mapNotNull { key ->
            DiseaseRepository.diseaseDatabase[key]?.let { info ->
                (if (diseaseName == null) "<h4>${info.displayName}</h4>" else "") +
                    "<b>Descripción</b><br>${info.description}<br><br><b>Causas</b><br>${info.causes}<br><br>" +
                    "<b>Tratamiento</b><br>${info.treatment}<br><br><b>Prevención</b><br>${info.prevention}"
            }
        }
        // Entries are separated by two line breaks; legacy HTML mode also renders the <b>, <i> and
        // <br> tags inside the catalog texts.
        view.findViewById<TextView>(R.id.tvDiseaseDetails).text =
            Html.fromHtml(details.joinToString("<br><br>"), Html.FROM_HTML_MODE_LEGACY)

        val photo = view.findViewById<ImageView>(R.id.ivDiseasePhoto)
        // decodeFile gives null for a missing or unreadable file, and the photo view is then
        // hidden.
        val bitmap = arguments?.getString("imagePath")?.let { BitmapFactory.decodeFile(it) }
        if (bitmap != null) photo.setImageBitmap(bitmap) else photo.visibility = View.GONE
    }
}
