/*
 * Covers exporting the history from HistoryFragment. Most tests seed two records, open the screen
 * and pick an export dialog entry by position: 0 shares a PDF, 1 views it, 2 saves to Downloads
 * and 3 shares a CSV. The resulting content is then read back and checked. The PDF helpers and the
 * CSV and summary builders are also called directly, including the fallback when no viewer exists
 * and the cleanup after a failed export.
 */
package com.sellarix.paltoscan.features

import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import com.sellarix.paltoscan.MainActivity
import com.sellarix.paltoscan.features.history.HistoryFragment
import com.sellarix.paltoscan.features.history.exportFullPdfReport
import com.sellarix.paltoscan.features.history.util.HistoryExportHelper
import com.sellarix.paltoscan.features.history.util.HistoryReportPdfHelper
import com.sellarix.paltoscan.history
import com.sellarix.paltoscan.nextStartedTarget
import com.sellarix.paltoscan.resetLibraryStatics
import com.sellarix.paltoscan.shownFragment
import com.sellarix.paltoscan.startApp
import com.sellarix.paltoscan.storeHistories
import com.sellarix.paltoscan.waitUntil
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ExportTest {

    /**
     * Set by openHistory and read by choose and the tests, so openHistory must run first.
     */
    private lateinit var fragment: HistoryFragment

    private fun openHistory(): MainActivity {
        // Timestamps 2 and 1 fix the order, and the wait ends once both records have loaded into
        // the fragment.
        storeHistories(history("AranitaRoja_Early", 2), history("Healthy", 1))
        return startApp().also { activity ->
            waitUntil { (activity.shownFragment as? HistoryFragment)?.currentHistories?.size == 2 }
            fragment = activity.shownFragment as HistoryFragment
        }
    }

    private fun MainActivity.choose(option: Int) {
        // Opens the export dialog, then clicks the item at the given position directly on the
        // dialog's list view.
        fragment.binding.btnExportHistory.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
    }

    private fun MainActivity.read(uri: Uri): ByteArray = contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Parses the bytes with PDFBox and closes the document after counting its pages.
     */
    private fun pageCount(pdf: ByteArray) = Loader.loadPDF(pdf).use { it.numberOfPages }

    @Test
    fun sharePdfSendsTheReportWithTheSummary() {
        val activity = openHistory()
        activity.choose(0)
        val sent = activity.nextStartedTarget()
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(HistoryExportHelper.generateSummaryText(fragment.currentHistories), sent.getStringExtra(Intent.EXTRA_TEXT))
        val pdf = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.sellarix.paltoscan.provider", pdf.authority)
        // Two records give a two-page report.
        assertEquals(2, pageCount(activity.read(pdf)))
    }

    @Test
    fun viewPdfOpensTheReportInAViewer() {
        val activity = openHistory()
        activity.choose(1)
        val view = activity.nextStartedTarget()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals(2, pageCount(activity.read(view.data!!)))
    }

    @Test
    fun viewFallsBackToShareWhenNoViewerStarts() {
        val started = mutableListOf<Intent>()
        // Only the first startActivity throws, so the attempt to view fails and the follow-up
        // launch is recorded.
        val noViewer = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun startActivity(intent: Intent) {
                started += intent
                if (started.size == 1) throw ActivityNotFoundException()
            }
        }
        HistoryReportPdfHelper.viewPdfReport(noViewer, Uri.parse("content://com.sellarix.paltoscan.provider/cache/r.pdf"))
        // The second launch is a chooser wrapping an ACTION_SEND that carries the same URI.
        val fallback = started[1].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, fallback.action)
        assertEquals("content://com.sellarix.paltoscan.provider/cache/r.pdf", fallback.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun saveToDownloadsWritesThroughMediaStoreAndOffersToOpenIt() {
        val activity = openHistory()
        // The shadow resolver hands back this stream for the first Downloads row, so the written
        // bytes can be inspected.
        val saved = Uri.parse("${MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(saved, written)
        activity.choose(2)
        // Both conditions are waited on because the confirmation dialog and the MediaStore write
        // each happen asynchronously.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && written.size() > 0 }

        assertEquals(2, pageCount(written.toByteArray()))
        val inserted = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        // Exactly one insert happened, and it placed the file under Download/PaltoScan.
        assertEquals("Download/PaltoScan", inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(saved, activity.nextStartedTarget().data)
    }

    @Test
    fun shareCsvSendsTheTableWithItsBom() {
        val activity = openHistory()
        activity.choose(3)
        val sent = activity.nextStartedTarget()
        assertEquals("text/csv", sent.type)
        val csv = activity.read(sent.getParcelableExtra(Intent.EXTRA_STREAM)!!)
        // The file starts with the UTF-8 byte order mark EF BB BF.
        assertEquals(listOf(0xEF, 0xBB, 0xBF), csv.take(3).map { it.toInt() and 0xFF })
        // One header line plus one line per record gives three lines for two records.
        assertEquals(3, String(csv, Charsets.UTF_8).trim().lines().size)
    }

    @Test
    fun aFailingPdfExportShowsAnErrorAndRecyclesBothBitmaps() {
        openHistory()
        // The recycled pie bitmap makes PDF generation fail, yet the still-valid bar bitmap must
        // end up recycled too.
        val recycledPie = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { recycle() }
        val bar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        runBlocking { fragment.exportFullPdfReport(HistoryFragment.PdfExportMode.SHARE, fragment.currentHistories, recycledPie, bar) }
        assertTrue(bar.isRecycled)
        assertEquals("No se pudo generar el PDF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun csvQuotesEveryFieldAndCleansHtml() {
        // Whitespace-only input trims away and comes back as a quoted empty field.
        assertEquals("\"\"", HistoryExportHelper.cleanAndEscapeCsv(" "))
        // In this example the outer spaces are trimmed, <br/> becomes a newline, <b> tags are
        // dropped and &#42; decodes to *. The inner quotes are doubled and the whole field is
        // wrapped in quotes.
        assertEquals("\"Hoja\nroja dijo \"\"sí\"\", 2*\"",
            HistoryExportHelper.cleanAndEscapeCsv(" Hoja<br/><b>roja</b> dijo \"sí\", 2&#42; "))
        val csv = HistoryExportHelper.generateCsvContent(listOf(history("Healthy", 0).copy(id = 7, causes = null)))
        assertTrue(csv.startsWith("ID,Fecha,Hora,Plaga_Enfermedad,"))
        // With causes null, the row ends with the treatment followed by two empty quoted fields.
        assertTrue(csv.lines()[1].startsWith("\"7\",\"") && csv.lines()[1].endsWith(",\"Lavado\",\"\",\"\""))
    }

    @Test
    fun summaryCountsAndPercentagesByDisease() {
        assertTrue(HistoryExportHelper.generateSummaryText(emptyList()).endsWith("No hay registros disponibles en el historial."))
        val summary = HistoryExportHelper.generateSummaryText(listOf(history("B"), history("A"), history("A")))
        // Of three records A appears twice, so 2/3 gives 66.7% and 1/3 gives 33.3%, with A listed
        // before B.
        assertTrue(summary.contains("realizados: *3*"))
        assertTrue(summary.contains(" • A: 2 (66.7%)\n • B: 1 (33.3%)\n"))
    }

    @Test
    fun reportGrowsByAPageWhenTheRecordsOverflowOne() {
        resetLibraryStatics()
        val context = RuntimeEnvironment.getApplication()
        fun pages(records: Int) = pageCount(context.contentResolver.openInputStream(
            HistoryReportPdfHelper.generateCompletePdfReport(context, List(records) { history("Healthy") }, null, null)
        )!!.use { it.readBytes() })
        // One record already fills two pages, and eight records overflow to a third.
        assertEquals(2, pages(1))
        assertEquals(3, pages(8))
    }
}
