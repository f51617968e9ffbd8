/*
 * Opens disease details for a tapped history entry: reloads the History record by id, stores it in
 * the shared view model, then navigates with a bundle describing it. A missing record (null) means
 * no navigation happens.
 */
package com.sellarix.paltoscan.features.history

import android.os.Bundle
import androidx.navigation.fragment.findNavController
import com.sellarix.paltoscan.R
import com.sellarix.paltoscan.data.local.entity.History
import com.sellarix.paltoscan.features.history.adapter.HistoryItem
import timber.log.Timber

internal suspend fun HistoryFragment.navigateToHistoryDisease(historyItem: HistoryItem) {
    val history = historyViewModel.getHistoryById(historyItem.id)
    Timber.tag("HistoryFragment").d("ACTUALIZED $history")
    if (history != null) {
        sharedViewModel.selectedHistoryItem = history

        val bundle = Bundle().apply {
            putString("diseaseName", history.diseaseName)
            putString("detectedDisease", history.diseaseName)

            // Null or blank image paths are left out, so the imagePath key is absent rather than
            // empty.
            history.imagePath?.takeIf { it.isNotBlank() }?.let {
                putString("imagePath", it)
            }

            putString("section", "Enfermedad")
            putInt("position", 0)
            putBoolean("fromHistory", true)
        }

        Timber.tag("HistoryFragment").d("✅ Navegando a DiseaseInfoFragment con: ${history.diseaseName}")

        findNavController().navigate(
            R.id.action_historyFragment_to_diseaseInfoFragment,
            bundle)
    }
}
