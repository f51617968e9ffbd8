package com.sellarix.paltoscan.features.history

import android.graphics.Bitmap
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.sellarix.paltoscan.data.local.entity.History
import com.sellarix.paltoscan.features.history.util.HistoryReportPdfHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Genera el PDF completo del historial (listado + gráficos + fotos) y lo
 * entrega a la acción elegida por el usuario ([mode]): compartir, visualizar o guardar
 * en Descargas.
 *
 * @param snapshotHistories Instantánea estática de la lista de historiales.
 * @param pieBitmap         Captura del gráfico de pastel (o null).
 * @param barBitmap         Captura del gráfico de barras (o null).
 */
internal suspend fun HistoryFragment.exportFullPdfReport(
    mode: HistoryFragment.PdfExportMode,
    snapshotHistories: List<History>,
    pieBitmap: Bitmap?,
    barBitmap: Bitmap?
) {
    try {
        if (mode == HistoryFragment.PdfExportMode.SAVE_DOWNLOADS) {
            // The file work runs on IO, and the bitmaps are recycled only after it returns because
            // they are passed into it.
            val (savedUri, savedLabel) = withContext(Dispatchers.IO) {
                HistoryReportPdfHelper.savePdfToDownloads(
                    requireContext(), snapshotHistories, pieBitmap, barBitmap
                )
            }
            pieBitmap?.recycle()
            barBitmap?.recycle()
            showToastCorrect("Guardado en $savedLabel")
            AlertDialog.Builder(requireContext())
                .setTitle("Reporte PDF Guardado")
                .setMessage("Se guardó el reporte completo con gráficos y fotografías en:\n$savedLabel")
                .setPositiveButton("Abrir PDF") { _, _ ->
                    HistoryReportPdfHelper.viewPdfReport(requireContext(), savedUri)
                }
                .setNegativeButton("Cerrar", null)
                .show()
        } else {
            val pdfUri = withContext(Dispatchers.IO) {
                HistoryReportPdfHelper.generateCompletePdfReport(
                    requireContext(), snapshotHistories, pieBitmap, barBitmap
                )
            }
            pieBitmap?.recycle()
            barBitmap?.recycle()
            // Any mode other than SHARE or SAVE_DOWNLOADS opens the PDF for viewing.
            if (mode == HistoryFragment.PdfExportMode.SHARE) {
                HistoryReportPdfHelper.sharePdfReport(requireContext(), pdfUri, snapshotHistories)
            } else {
                HistoryReportPdfHelper.viewPdfReport(requireContext(), pdfUri)
            }
        }
    } catch (e: Exception) {
        // Any failure also releases both bitmaps, then logs the error and shows a short toast
        // instead of propagating it.
        pieBitmap?.recycle()
        barBitmap?.recycle()
        Timber.tag("HistoryFragment").e(e, "Error generando reporte PDF completo")
        Toast.makeText(requireContext(), "No se pudo generar el PDF", Toast.LENGTH_SHORT).show()
    }
}
