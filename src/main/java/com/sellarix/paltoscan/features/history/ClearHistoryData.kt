/*
 * Empties the history screen: clears stored records via the view model, deletes the history_images
 * folder, then shows the empty state and a toast. Any exception is logged and reported with an
 * error toast, skipping the remaining steps.
 */
package com.sellarix.paltoscan.features.history

import android.view.View
import android.widget.Toast
import timber.log.Timber
import java.io.File

internal suspend fun HistoryFragment.clearHistoryData() {
    try {
        historyViewModel.clearAllHistory()

        val imageDir = File(requireContext().filesDir, "history_images")
        imageDir.deleteRecursively()

        currentHistories = emptyList()
        binding.recyclerViewHistory.visibility = View.GONE
        binding.noHistoryTextView.visibility = View.VISIBLE
        binding.cardPieChart.visibility = View.GONE
        binding.cardBarChart.visibility = View.GONE
        // Both action buttons are disabled and dimmed to half opacity while no history remains.
        binding.btnExportHistory.isEnabled = false
        binding.btnExportHistory.alpha = 0.5f
        binding.btndeleteallhistory.isEnabled = false
        binding.btndeleteallhistory.alpha = 0.5f

        showToastCorrect("Historial vaciado")
    } catch (e: Exception) {
        Timber.tag("HistoryFragment").e(e, "Error al vaciar historial")
        Toast.makeText(
            requireContext(),
            "Error al vaciar el historial",
            Toast.LENGTH_SHORT
        ).show()
    }
}
