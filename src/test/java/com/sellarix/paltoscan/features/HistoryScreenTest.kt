/*
 * Tests the history screen against a real database. It covers the rows and the pie and bar charts
 * built from stored records, tapping a row into the disease page, the guide menu and clearing
 * everything. The chart formatters, grouping and count comparator are checked directly. It also
 * checks that observer adapters around one lambda compare equal, and that cancelling a scope's
 * children leaves the scope usable.
 */
package com.sellarix.paltoscan.features

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import com.github.mikephil.charting.components.AxisBase
import com.sellarix.paltoscan.R
import com.sellarix.paltoscan.data.local.HistoryDatabase
import com.sellarix.paltoscan.features.history.BarChartAxisValueFormatter
import com.sellarix.paltoscan.features.history.BarChartGrouping
import com.sellarix.paltoscan.features.history.BarDataSetValueFormatter
import com.sellarix.paltoscan.features.history.HistoryFragment
import com.sellarix.paltoscan.features.history.LifecycleObserverAdapter
import com.sellarix.paltoscan.features.history.PieChartGrouping
import com.sellarix.paltoscan.features.history.PieDataSetValueFormatter
import com.sellarix.paltoscan.features.history.PieEntryCountComparator
import com.sellarix.paltoscan.features.history.adapter.HistoryItem
import com.sellarix.paltoscan.features.history.cancelChildJobs
import com.sellarix.paltoscan.features.history.navigateToHistoryDisease
import com.sellarix.paltoscan.history
import com.sellarix.paltoscan.navController
import com.sellarix.paltoscan.shownFragment
import com.sellarix.paltoscan.startApp
import com.sellarix.paltoscan.storeHistories
import com.sellarix.paltoscan.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {

    /**
     * Starts the app and waits until the fragment holds exactly recordCount loaded histories.
     */
    private fun openHistory(recordCount: Int) = startApp().also { activity ->
        waitUntil { (activity.shownFragment as? HistoryFragment)?.currentHistories?.size == recordCount }
    }

    /**
     * Reads the disease text of each row view the RecyclerView currently has attached.
     */
    private val HistoryFragment.rows get() = binding.recyclerViewHistory.let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvHistoryDisease).text.toString() }
    }

    @Test
    fun storedRecordsShowAsRowsAndCharts() {
        storeHistories(history("AranitaRoja_Early", 1), history("Healthy", 3), history("AranitaRoja_Early", 2))
        val fragment = openHistory(3).shownFragment as HistoryFragment
        waitUntil { fragment.binding.recyclerViewHistory.childCount == 3 }

        // Rows run newest first, so Healthy at timestamp 3 comes before the two AranitaRoja_Early
        // records, and each shows its display name.
        assertEquals(listOf("Hoja saludable", "Arañita roja: inicial", "Arañita roja: inicial"), fragment.rows)
        assertEquals(View.VISIBLE, fragment.binding.cardPieChart.visibility)
        assertEquals(View.GONE, fragment.binding.noHistoryTextView.visibility)
        assertTrue(fragment.binding.btnExportHistory.isEnabled)
        val slices = fragment.binding.pieChart.data!!.dataSet.entries
        // Names longer than the limit are cut to 17 characters plus an ellipsis, and two records
        // of three give the 66.67 percent slice.
        assertEquals(listOf("Arañita roja: ini…", "Hoja saludable"), slices.map { it.label })
        assertEquals(66.67f, slices[0].value, 0.01f)
        // The bar at x 1 is the two-record disease, so the bars run from the smaller count to the
        // larger.
        assertEquals(listOf(1f, 2f), fragment.binding.barChart.data!!.dataSet.entries.map { it.y })
        assertEquals("Arañita roja: ini…", fragment.binding.barChart.xAxis.valueFormatter!!.getAxisLabel(1f, AxisBase()))
    }

    @Test
    fun tappingARowOpensTheDiseasePageWithItsBundle() {
        storeHistories(history("AranitaRoja_Advanced", imagePath = "/fotos/hoja.jpg"))
        val activity = openHistory(1)
        val fragment = activity.shownFragment as HistoryFragment
        waitUntil { fragment.binding.recyclerViewHistory.childCount == 1 }
        // Tapping the only row should navigate with that record's name, image path and a
        // fromHistory flag.
        fragment.binding.recyclerViewHistory.getChildAt(0).performClick()
        waitUntil { activity.navController.currentDestination?.id == R.id.diseaseInfoFragment }

        val arguments = activity.navController.currentBackStackEntry!!.arguments!!
        assertEquals("AranitaRoja_Advanced", arguments.getString("diseaseName"))
        assertEquals("/fotos/hoja.jpg", arguments.getString("imagePath"))
        assertTrue(arguments.getBoolean("fromHistory"))
        // The tapped record is also kept in the shared view model.
        assertEquals("AranitaRoja_Advanced", fragment.sharedViewModel.selectedHistoryItem?.diseaseName)
        waitUntil { activity.findViewById<TextView>(R.id.tvDiseaseName)?.text == "Arañita roja: avanzado" }
    }

    @Test
    fun anIdThatIsGoneNavigatesNowhere() {
        val activity = openHistory(0)
        val fragment = activity.shownFragment as HistoryFragment
        // Id 404 is not in the empty database, so no navigation happens and nothing is selected.
        runBlocking { fragment.navigateToHistoryDisease(HistoryItem(404, "Hoja saludable", "hoy")) }
        assertEquals(R.id.historyFragment, activity.navController.currentDestination?.id)
        assertNull(fragment.sharedViewModel.selectedHistoryItem)
    }

    @Test
    fun theMenuOpensTheGuideWithEveryLabel() {
        val activity = openHistory(0)
        // The menu item targets the disease info destination, which opened this way shows the
        // guide rather than one disease.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.diseaseInfoFragment))
        waitUntil { activity.findViewById<TextView>(R.id.tvDiseaseName)?.text == "Guía fitosanitaria" }
        assertTrue(activity.findViewById<TextView>(R.id.tvDiseaseDetails).text.contains("No detectado"))
    }

    @Test
    fun clearAllEmptiesTheTableThePhotosAndTheScreen() {
        // A photo file in history_images lets the test confirm that clear-all removes the folder
        // itself.
        val images = File(RuntimeEnvironment.getApplication().filesDir, "history_images").apply { mkdirs() }
        File(images, "hoja.jpg").writeText("jpeg")
        storeHistories(history("Healthy"), history("OtherDisease"))
        val fragment = openHistory(2).shownFragment as HistoryFragment

        fragment.binding.btndeleteallhistory.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { fragment.binding.noHistoryTextView.visibility == View.VISIBLE }

        assertEquals(emptyList<Any>(), HistoryDatabase(RuntimeEnvironment.getApplication()).use { it.getAll() })
        assertFalse(images.exists())
        assertEquals(View.GONE, fragment.binding.cardBarChart.visibility)
        assertFalse(fragment.binding.btndeleteallhistory.isEnabled)
        // With no records, the export button is drawn at half opacity.
        assertEquals(0.5f, fragment.binding.btnExportHistory.alpha)
        assertEquals("Historial vaciado", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), fragment.historyViewModel.allHistories.value)
    }

    @Test
    fun formattersHideSmallValuesAndTruncate() {
        val bar = BarDataSetValueFormatter()
        // Bar values under 1 show nothing, and the rest are truncated to whole numbers, so 3.7
        // becomes 3.
        assertEquals(listOf("", "1", "3"), listOf(0.99f, 1f, 3.7f).map(bar::getFormattedValue))
        assertEquals(listOf("", "2"), listOf(0.5f, 2f).map { bar.getBarStackedLabel(it, null) })
        val axis = BarChartAxisValueFormatter()
        // Axis labels are truncated too, so 2.9 gives 2 and -0.5 gives 0.
        assertEquals(listOf("2", "0"), listOf(2.9f, -0.5f).map { axis.getAxisLabel(it, AxisBase()) })
        val pie = PieDataSetValueFormatter()
        // Pie percentages below 6.5 are hidden, and the rest round to the nearest whole number, so
        // 6.5 shows 7% and 12.4 shows 12%.
        assertEquals(listOf("", "7%", "12%"), listOf(6.4f, 6.5f, 12.4f).map(pie::getFormattedValue))
        assertEquals("", pie.getPieLabel(6.4f, null))
    }

    @Test
    fun chartsGroupByShortLabelAndSortByCount() {
        val fragment = HistoryFragment()
        // Known names map to display names, which are then cut to 17 characters plus an ellipsis,
        // so the intermediate stage ends in int….
        assertEquals("Arañita roja: int…", fragment.shortChartLabel("AranitaRoja_Intermediate"))
        assertEquals("Hoja saludable", fragment.shortChartLabel("Healthy"))
        // Unknown labels that are the same in their first characters share one short label.
        val histories = listOf(history("Muestra_de_laboratorio_1"), history("Healthy"), history("Muestra_de_laboratorio_2"))
        // Unknown names are only cut, never translated. Both sample names share their first 17
        // characters, so they count as one group of 2.
        val expected = mapOf("Muestra_de_labora…" to 2, "Hoja saludable" to 1)
        assertEquals(expected, PieChartGrouping(histories, fragment).eachCount())
        assertEquals(expected, BarChartGrouping(histories, fragment).eachCount())

        // Entries are sorted by count in descending order, and the tied b and c keep the order
        // they were given in.
        val counts = linkedMapOf("a" to 1, "b" to 3, "c" to 3, "d" to 2).entries.sortedWith(PieEntryCountComparator())
        assertEquals(listOf("b", "c", "d", "a"), counts.map { it.key })
    }

    @Test
    fun observerAdaptersAroundOneLambdaAreOneObserver() {
        val seen = mutableListOf<String?>()
        val onChange: (String?) -> Unit = { seen += it }
        val first = LifecycleObserverAdapter(onChange)
        val second = LifecycleObserverAdapter(onChange)
        // Equality and hash follow the wrapped lambda, so LiveData treats the second
        // observeForever as the same observer and delivers x once.
        assertEquals(first, second)
        assertEquals(first.hashCode(), second.hashCode())
        assertNotEquals(first, LifecycleObserverAdapter<String> { })

        val live = MutableLiveData<String>()
        live.observeForever(first)
        live.observeForever(second)
        live.value = "x"
        assertEquals(listOf<String?>("x"), seen)
    }

    @Test
    fun cancelChildJobsLeavesItsScopeActive() = runBlocking {
        // The scope has its own plain Job, and the child just waits to be cancelled.
        val scope = CoroutineScope(Job())
        val child = scope.launch { awaitCancellation() }
        scope.cancelChildJobs()
        child.join()
        assertTrue(child.isCancelled)
        assertTrue(scope.isActive)
        // A new child still starts and completes, which shows the scope's Job was not cancelled.
        assertEquals(1, scope.async { 1 }.await())
    }
}
