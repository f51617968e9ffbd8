/*
 * Shows the stored diagnoses as a list plus pie and bar charts, and offers export and clearing.
 * Data flows one way: the view model's LiveData delivers the list to showHistories, which keeps it
 * in currentHistories, fills the adapter and redraws both charts, and the exports read that kept
 * list. The binding exists only between onCreateView and onDestroyView, and every view access goes
 * through it.
 */
package com.sellarix.paltoscan.features.history

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.sellarix.paltoscan.R
import com.sellarix.paltoscan.core.ui.DialogIconOption
import com.sellarix.paltoscan.core.ui.IconOptionAdapter
import com.sellarix.paltoscan.core.ui.SharedViewModel
import com.sellarix.paltoscan.data.local.entity.History
import com.sellarix.paltoscan.databinding.FragmentHistoryBinding
import com.sellarix.paltoscan.features.diseaseInfo.DiseaseRepository
import com.sellarix.paltoscan.features.history.adapter.HistoryAdapter
import com.sellarix.paltoscan.features.history.adapter.HistoryItem
import com.sellarix.paltoscan.features.history.util.HistoryExportHelper
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Historial de diagnósticos: listado, gráficos de pastel y barras, exportaciones y vaciado.
 */
class HistoryFragment : Fragment() {

    /**
     * The three PDF choices of the export dialog; exportPdf passes the chosen one on along with
     * the data.
     */
    enum class PdfExportMode { SHARE, VIEW, SAVE_DOWNLOADS }

    private var _binding: FragmentHistoryBinding? = null
    /**
     * Non-null only from onCreateView until onDestroyView; reading it outside that window throws.
     */
    val binding: FragmentHistoryBinding get() = _binding!!

    val historyViewModel: HistoryViewModel by viewModels()
    /**
     * Scoped to the activity, so it outlives this screen, unlike historyViewModel, which belongs
     * to this fragment.
     */
    val sharedViewModel: SharedViewModel by activityViewModels()

    /**
     * The list last shown; the CSV export reads it directly and exportPdf copies it.
     */
    var currentHistories: List<History> = emptyList()

    /**
     * Built once per fragment, so every new view reuses it; each click runs
     * navigateToHistoryDisease in a coroutine.
     */
    private val historyAdapter = HistoryAdapter { item ->
        lifecycleScope.launch { navigateToHistoryDisease(item) }
    }
    /**
     * Kept in a field so the same observer instance is registered each time; a null list is shown
     * as empty.
     */
    private val historiesObserver = LifecycleObserverAdapter<List<History>> { showHistories(it.orEmpty()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The item id reuses the destination id, which onOptionsItemSelected checks for.
        menu.add(Menu.NONE, R.id.diseaseInfoFragment, Menu.NONE, "Guía de plagas")
    }

    /** The guide item opens the disease page with no bundle, which then lists every label. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.diseaseInfoFragment) return super.onOptionsItemSelected(item)
        findNavController().navigate(HistoryFragmentDirections.actionHistoryFragmentToDiseaseInfoFragment())
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent stays false because the fragment manager adds the returned view itself.
        _binding = FragmentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.recyclerViewHistory.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerViewHistory.adapter = historyAdapter
        binding.barChart.axisLeft.valueFormatter = BarChartAxisValueFormatter()
        binding.btnExportHistory.setOnClickListener { showExportDialog() }
        binding.btndeleteallhistory.setOnClickListener { confirmClearHistory() }
        // Bound to viewLifecycleOwner, so updates stop once the view, and with it the binding, is
        // gone.
        historyViewModel.allHistories.observe(viewLifecycleOwner, historiesObserver)
    }

    override fun onDestroyView() {
        lifecycleScope.cancelChildJobs()
        super.onDestroyView()
        _binding = null
    }

    /** The display name, cut with an ellipsis when it is too long to fit under a bar. */
    fun shortChartLabel(diseaseName: String): String {
        val name = DiseaseRepository.getDisplayName(diseaseName)
        // With a limit of 18, "Arañita roja: intermedio" (24 characters) becomes "Arañita roja:
        // int…", which is 17 characters plus the ellipsis; shorter names stay whole.
        return if (name.length <= CHART_LABEL_MAX) name else name.take(CHART_LABEL_MAX - 1).trimEnd() + "…"
    }

    fun showToastCorrect(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    private fun showHistories(histories: List<History>) {
        currentHistories = histories
        val hasRecords = histories.isNotEmpty()
        // An empty list hides the list and both chart cards, shows the empty message, and disables
        // the export and clear buttons, dimming them to half opacity.
        val shownIfRecords = if (hasRecords) View.VISIBLE else View.GONE
        binding.recyclerViewHistory.visibility = shownIfRecords
        binding.cardPieChart.visibility = shownIfRecords
        binding.cardBarChart.visibility = shownIfRecords
        binding.noHistoryTextView.visibility = if (hasRecords) View.GONE else View.VISIBLE
        for (button in listOf(binding.btnExportHistory, binding.btndeleteallhistory)) {
            button.isEnabled = hasRecords
            button.alpha = if (hasRecords) 1f else 0.5f
        }
        // Uses the device locale with a 24-hour clock.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // Rows keep the database order, newest first, and carry the record id for the click
        // handler.
        historyAdapter.submitItems(histories.map {
            HistoryItem(it.id, DiseaseRepository.getDisplayName(it.diseaseName), dateFormat.format(Date(it.timestamp)))
        })
        showPieChart(histories)
        showBarChart(histories)
    }

    private fun showPieChart(histories: List<History>) {
        val counts = PieChartGrouping(histories, this).eachCount().entries.sortedWith(PieEntryCountComparator())
        // Each slice holds a percentage of all records: 3 of 4 records gives 75 and 1 of 4 gives
        // 25. With no records there are no groups, so the division never runs.
        val entries = counts.map { PieEntry(it.value * 100f / histories.size, it.key) }
        binding.pieChart.data = PieData(PieDataSet(entries, "Incidencias").apply {
            valueFormatter = PieDataSetValueFormatter()
            colors = CHART_COLORS
        })
        // The chart redraws only after invalidate.
        binding.pieChart.invalidate()
    }

    private fun showBarChart(histories: List<History>) {
        val labels = BarChartGrouping(histories, this).eachCount().entries.toList()
        // Bars sit at x = 0, 1, 2 and so on, one per group, in the grouping's order.
        val entries = labels.mapIndexed { index, entry -> BarEntry(index.toFloat(), entry.value.toFloat()) }
        binding.barChart.xAxis.valueFormatter = object : ValueFormatter() {
            // Turns a bar's x back into its group key; a position outside the list gets an empty
            // label.
            override fun getFormattedValue(value: Float): String = labels.getOrNull(value.toInt())?.key.orEmpty()
        }
        binding.barChart.data = BarData(BarDataSet(entries, "Evaluaciones").apply {
            valueFormatter = BarDataSetValueFormatter()
            // With more entries than the six colors, the library starts the color list over.
            colors = CHART_COLORS
        })
        binding.barChart.invalidate()
    }

    private fun showExportDialog() {
        // Each option is paired with its action; the dialog receives the options in the same
        // order, so the clicked index picks the matching action.
        val options = listOf(
            DialogIconOption("Compartir PDF", "Reporte con gráficos y fotos", android.R.drawable.ic_menu_share) to
                { exportPdf(PdfExportMode.SHARE) },
            DialogIconOption("Ver PDF", "Abrir en un visor", android.R.drawable.ic_menu_view) to
                { exportPdf(PdfExportMode.VIEW) },
            DialogIconOption("Guardar PDF en Descargas", null, android.R.drawable.ic_menu_save) to
                { exportPdf(PdfExportMode.SAVE_DOWNLOADS) },
            DialogIconOption("Compartir CSV", "Compatible con Excel", android.R.drawable.ic_menu_agenda) to
                { HistoryExportHelper.shareHistory(requireContext(), currentHistories) }
        )
        AlertDialog.Builder(requireContext())
            .setTitle("Exportar historial")
            .setAdapter(IconOptionAdapter(requireContext(), options.map { it.first })) { _, which ->
                options[which].second()
            }
            .show()
    }

    private fun exportPdf(mode: PdfExportMode) {
        // The list is copied and both chart images are taken now, on the main thread, so a later
        // update cannot change a report that is already running.
        val snapshot = currentHistories.toList()
        val pieBitmap = binding.pieChart.chartBitmap
        val barBitmap = binding.barChart.chartBitmap
        lifecycleScope.launch { exportFullPdfReport(mode, snapshot, pieBitmap, barBitmap) }
    }

    private fun confirmClearHistory() {
        // Only the positive button clears the history; Cancel just closes the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle("Vaciar historial")
            .setMessage("Se eliminarán todos los diagnósticos y sus fotografías.")
            .setPositiveButton("Vaciar") { _, _ -> lifecycleScope.launch { clearHistoryData() } }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private companion object {
        /**
         * Maximum length of a bar label, ellipsis included.
         */
        const val CHART_LABEL_MAX = 18
        val CHART_COLORS = listOf("#2E7D32", "#F9A825", "#EF6C00", "#C62828", "#1565C0", "#6A1B9A")
            .map(Color::parseColor)
    }
}
