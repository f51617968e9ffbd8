/*
 * Renders a list of History records and optional chart bitmaps into a multi-page A4 PDF in the app
 * cache, then hands it out either as a FileProvider URI or as a copy in the shared Downloads
 * folder. generatePdfFile does all drawing: the first page holds a header band, a statistics card
 * and up to two charts, and the following pages hold one card per record with a thumbnail and
 * wrapped text. Both public generators call it first, so every call renders a new file. Text is
 * measured with StaticLayout before painting, so each card's height is known before its background
 * is drawn. viewPdfReport and sharePdfReport pass the resulting URI to other apps with
 * read-permission grants.
 */
package com.sellarix.paltoscan.features.history.util

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.FileProvider

import com.sellarix.paltoscan.data.local.entity.History
import com.sellarix.paltoscan.features.diseaseInfo.DiseaseRepository

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import timber.log.Timber

/**
 * Generador de reporte PDF PRO con gráficos + evidencias fotográficas + anotaciones técnicas.
 * Layout A4 (595×842) con tarjetas, resúmenes y miniaturas por registro.
 */
object HistoryReportPdfHelper {

    /**
     * Page size in PDF points (1/72 inch); 595×842 is the A4 size.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    /**
     * Used as the left, right and top inset, and as the x origin when centering charts.
     */
    private const val MARGIN = 32f
    /**
     * Bottom band kept free for the footer; record cards start a new page rather than enter it.
     */
    private const val FOOTER_SPACE = 32f
    /**
     * Side of the thumbnail square in points, the decode target size, and the minimum content
     * height of a record card.
     */
    private const val THUMB_SIZE = 96
    private const val CARD_PADDING = 10f

    /** Genera reporte PDF (copia temporal) y retorna URI para visualizar o compartir. */
    fun generateCompletePdfReport(
        context: Context,
        histories: List<History>,
        pieChartBitmap: Bitmap?,
        barChartBitmap: Bitmap?,
    ): Uri {
        // The authority must match a FileProvider declared by the app whose paths cover cacheDir,
        // otherwise getUriForFile throws IllegalArgumentException.
        val pdfFile = generatePdfFile(context, histories, pieChartBitmap, barChartBitmap)
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            pdfFile,
        )
    }

    /** Guarda el PDF permanente en Descargas/PaltoScan y retorna (uri, ruta legible). */
    fun savePdfToDownloads(
        context: Context,
        histories: List<History>,
        pieChartBitmap: Bitmap?,
        barChartBitmap: Bitmap?,
    ): Pair<Uri, String> {
        val sourceFile = generatePdfFile(context, histories, pieChartBitmap, barChartBitmap)
        // Second resolution, so two saves within the same second produce the same display name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "PaltoScan_Reporte_Historial_$timeStamp.pdf"

        // On API level Q and above the copy goes through MediaStore into shared Downloads;
        // IS_PENDING=1 keeps the entry hidden from other apps until the bytes are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PaltoScan")
                put(MediaStore.Downloads.IS_PENDING, 1)
            }

            // insert may return null; execution then falls through to the app-specific directory
            // path below.
            val uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
            if (uri != null) {
                resolver.openOutputStream(uri)?.use { outputStream ->
                    FileInputStream(sourceFile).use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                // Only IS_PENDING=0 is sent in the update, which publishes the finished entry
                // without re-sending name and path.
                contentValues.clear()
                contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)
                // The second value is a readable label for the user, not a filesystem path.
                return uri to "Descargas/PaltoScan/$fileName"
            }
        }

        // Fallback for older devices or a failed insert: app-specific external Downloads, or
        // cacheDir when external storage is unavailable; overwrite=true replaces a file with the
        // same name.
        val publicDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val targetFile = File(publicDir, fileName)
        sourceFile.copyTo(targetFile, overwrite = true)
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            targetFile,
        )
        return uri to targetFile.absolutePath
    }

    /** Escribe el PDF en el directorio de caché (temporal para compartir). */
    private fun generatePdfFile(
        context: Context,
        histories: List<History>,
        pieChartBitmap: Bitmap?,
        barChartBitmap: Bitmap?,
    ): File {
        // PdfDocument allows one open page at a time, so each startPage below is paired with
        // finishPage before the next one.
        val pdfDocument = PdfDocument()

        // Serves both as the PDF page number and as the number printed in each footer.
        var pageNum = 1
        // Páginas con altura A4 completa; los gráficos siguen en una sola página
        var pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNum).create()
        var currentPage = pdfDocument.startPage(pageInfo)
        var canvas = currentPage.canvas
        // Running vertical cursor in points on the current page; every section draws at yPos and
        // then advances it.
        var yPos = MARGIN

        // 595 - 2×32 = 531 points of content width.
        val availableWidth = (PAGE_WIDTH - 2 * MARGIN).toInt()

        // --- PINTURAS REUTILIZABLES ---
        val titlePaint = TextPaint().apply {
            color = Color.WHITE
            textSize = 15.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val subtitlePaint = TextPaint().apply {
            color = Color.parseColor("#E8F5E9")
            textSize = 9f
            isAntiAlias = true
        }
        val sectionTitlePaint = TextPaint().apply {
            color = Color.parseColor("#1B5E20")
            textSize = 12.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val cardTitlePaint = TextPaint().apply {
            color = Color.parseColor("#0D3B12")
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val bodyPaint = TextPaint().apply {
            color = Color.parseColor("#212121")
            textSize = 9f
            isAntiAlias = true
        }
        val metaPaint = TextPaint().apply {
            color = Color.parseColor("#546E7A")
            textSize = 8f
            isAntiAlias = true
        }
        val headerBgPaint = Paint().apply { color = Color.parseColor("#1B5E20") }
        val cardBgPaint = Paint().apply { color = Color.parseColor("#F7FAF7") }
        val cardBorderPaint = Paint().apply {
            color = Color.parseColor("#CFD8DC")
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        // Colour is reassigned for each record card before drawing its stripe.
        val accentStripePaint = Paint().apply { style = Paint.Style.FILL }

        // ══════════════════════════════════════════════════════════════════
        // PÁGINA 1 — PORTADA, RESUMEN ESTADÍSTICO Y GRÁFICOS
        // ══════════════════════════════════════════════════════════════════
        val headerHeight = 60f
        // Header band 60 points tall across the content width; the title baseline sits 24 points
        // and the subtitle 44 points below its top.
        canvas.drawRoundRect(
            MARGIN, yPos, PAGE_WIDTH - MARGIN, yPos + headerHeight,
            10f, 10f, headerBgPaint,
        )
        canvas.drawText(
            "PALTO SCAN — REPORTE INTEGRAL DE HISTORIAL",
            MARGIN + 14f, yPos + 24f, titlePaint,
        )
        val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
        canvas.drawText(
            "Nimbus Labs · https://www.nimbuslabs.example · Fecha: $dateStr",
            MARGIN + 14f, yPos + 44f, subtitlePaint,
        )
        // Moves the cursor below the header plus a 14-point gap: 32 + 60 + 14 = 106.
        yPos += headerHeight + 14f

        // --- RESUMEN ESTADÍSTICO DEL HUERTO ---
        val total = histories.size
        // Counts are keyed by display name, so raw names that map to the same display name merge;
        // the stable descending sort keeps ties in first-appearance order, and the first entry is
        // the most frequent.
        val distributionByDisease = histories
            .groupingBy { DiseaseRepository.getDisplayName(it.diseaseName) }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
        val dominant = distributionByDisease.firstOrNull()
        val dateFmtShort = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // With an empty list both dates fall back to the current time, so the period reads the
        // same day twice.
        val firstDate = histories.minOfOrNull { it.timestamp } ?: System.currentTimeMillis()
        val lastDate = histories.maxOfOrNull { it.timestamp } ?: System.currentTimeMillis()
        // Whole-number percentages per disease, e.g. 2 of 3 records gives "Name: 2 (67%)"; the
        // total > 0 check avoids dividing by zero.
        val distributionText = distributionByDisease.joinToString("  •  ") { (name, count) ->
            val pct = if (total > 0) "%.0f%%".format(Locale.US, count * 100.0 / total) else "0%"
            "$name: $count ($pct)"
        }
        val summaryBody = buildString {
            appendLine("Total de evaluaciones foliares: $total   |   Periodo: ${dateFmtShort.format(Date(firstDate))} – ${dateFmtShort.format(Date(lastDate))}")
            // The dominant line appears only when there is at least one record; 2 of 3 gives
            // "66.7", Locale.US forcing a dot separator.
            if (dominant != null && total > 0) {
                val pct = "%.1f".format(Locale.US, dominant.value * 100.0 / total)
                append("Incidencia predominante: ${dominant.key} (${dominant.value} casos, $pct%)\n\n")
            }
            append("Distribución registrada: $distributionText")
        }
        // Measured first so the card height is known before its background is painted; width is
        // 531 - 20 = 511 points.
        val summaryLayout = buildStaticLayout(
            summaryBody,
            bodyPaint,
            availableWidth - (CARD_PADDING * 2).toInt(),
        )
        val summaryCardHeight = summaryLayout.height + CARD_PADDING * 2.8f
        // Fill first, then the stroke on the same rectangle, so the border sits on top of the
        // background.
        canvas.drawRoundRect(
            MARGIN, yPos, PAGE_WIDTH - MARGIN, yPos + summaryCardHeight,
            8f, 8f, cardBgPaint,
        )
        canvas.drawRoundRect(
            MARGIN, yPos, PAGE_WIDTH - MARGIN, yPos + summaryCardHeight,
            8f, 8f, cardBorderPaint,
        )
        // drawWrappedText returns the y just below the section title; 4 extra points separate it
        // from the body text.
        val summaryY = drawWrappedText(
            canvas,
            "Resumen Estadístico del Huerto",
            MARGIN + CARD_PADDING,
            yPos + CARD_PADDING,
            availableWidth - (CARD_PADDING * 2).toInt(),
            sectionTitlePaint,
        ) + CARD_PADDING * 0.4f
        // StaticLayout draws at the canvas origin, so the canvas is translated to the text
        // position and restored so later absolute coordinates are unaffected.
        canvas.save()
        canvas.translate(MARGIN + CARD_PADDING, summaryY)
        summaryLayout.draw(canvas)
        canvas.restore()
        // Cursor continues 16 points below the summary text.
        yPos = summaryY + (summaryLayout.height + 16f)

        // Sección de gráficos en una sola página
        if (pieChartBitmap != null || barChartBitmap != null) {
            yPos = drawWrappedText(
                canvas, "Análisis Gráfico de Incidencias", MARGIN, yPos, availableWidth, sectionTitlePaint,
            ) + CARD_PADDING * 0.8f

            // Space left above the footer band, but never less than 180 points; the charts stay on
            // this page even when less room remains.
            val remainingChartHeight = (PAGE_HEIGHT - FOOTER_SPACE - yPos).coerceAtLeast(180f)
            val useTwoCharts = pieChartBitmap != null && barChartBitmap != null
            // Two charts share the space, each losing 24 points for its caption; e.g. 500
            // remaining gives maxH 226 each, a single chart gets 476.
            val maxH = if (useTwoCharts) remainingChartHeight / 2f - 24f else remainingChartHeight - 24f

            if (pieChartBitmap != null) {
                // Returns the y below the caption, so the bar chart is stacked under the pie
                // chart.
                yPos = drawCenteredBitmapSection(
                    canvas, pieChartBitmap,
                    "Gráfico 1. Distribución porcentual de plagas y severidad",
                    yPos, availableWidth.toFloat(), maxH, metaPaint, cardBorderPaint,
                )
            }
            if (barChartBitmap != null) {
                // The returned y is not needed because the record section starts on a fresh page.
                drawCenteredBitmapSection(
                    canvas, barChartBitmap,
                    "Gráfico 2. Tendencia de evaluaciones por fecha",
                    yPos + 4f, availableWidth.toFloat(), maxH, metaPaint, cardBorderPaint,
                )
            }
        }

        // The first page always ends here, so record cards always begin on page 2.
        drawPageFooter(canvas, pageNum, metaPaint)
        pdfDocument.finishPage(currentPage)
        pageNum++

        // ══════════════════════════════════════════════════════════════════
        // EVIDENCIAS FOTOGRÁFICAS (cada registro con su anotación técnica)
        // ══════════════════════════════════════════════════════════════════
        pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNum).create()
        currentPage = pdfDocument.startPage(pageInfo)
        canvas = currentPage.canvas
        yPos = MARGIN

        yPos = drawWrappedText(
            canvas,
            "Evidencia Fotográfica y Diagnósticos Registrados (${histories.size})",
            MARGIN, yPos, availableWidth, sectionTitlePaint,
        ) + CARD_PADDING

        val dateFmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // Text column starts right of the thumbnail: 96 + 32 + 24 = 152, while the thumbnail spans
        // x 44 to 140.
        val textLeft = THUMB_SIZE + MARGIN + 24f
        // 595 - 32 - 10 - 152 = 401 points of text width.
        val textWidth = (PAGE_WIDTH - MARGIN - CARD_PADDING - textLeft).toInt()

        for ((index, history) in histories.withIndex()) {
            val diseaseName = DiseaseRepository.getDisplayName(history.diseaseName)
            val title = "#${index + 1} · $diseaseName"
            val meta = "Fecha: ${dateFmt.format(Date(history.timestamp))}  |  Módulo: ${history.section}"
            // Both fields are stripped of HTML, whitespace-collapsed and capped at 150 characters
            // before layout.
            val desc = truncateText(cleanHtml(history.description), 150)
            val treatment = truncateText(cleanHtml(history.treatment), 150)
            // Blank parts are left out of the annotation.
            val annotation = buildString {
                if (desc.isNotBlank()) appendLine("Descripción: $desc")
                if (treatment.isNotBlank()) append("Tratamiento: $treatment")
            }

            val titleLayout = buildStaticLayout(title, cardTitlePaint, textWidth)
            val metaLayout = buildStaticLayout(meta, metaPaint, textWidth)
            val annotationLayout = buildStaticLayout(annotation, bodyPaint, textWidth)

            // The 3- and 5-point gaps match the offsets added between layouts when they are drawn
            // below.
            val textHeight = titleLayout.height + 3 + metaLayout.height + 5 + annotationLayout.height
            // Card is at least as tall as the thumbnail plus 10 points of padding above and below;
            // e.g. text of 70 gives 96 + 20 = 116.
            val cardHeight = maxOf(THUMB_SIZE.toFloat(), textHeight.toFloat()) + CARD_PADDING * 2

            // A card that would reach into the footer band closes the page with its footer and
            // continues on a new page under a continuation heading.
            if (yPos + cardHeight > PAGE_HEIGHT - FOOTER_SPACE) {
                drawPageFooter(canvas, pageNum, metaPaint)
                pdfDocument.finishPage(currentPage)
                pageNum++
                pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNum).create()
                currentPage = pdfDocument.startPage(pageInfo)
                canvas = currentPage.canvas
                yPos = MARGIN
                yPos = drawWrappedText(
                    canvas, "Evidencia Fotográfica y Diagnósticos (cont.)",
                    MARGIN, yPos, availableWidth, sectionTitlePaint,
                ) + CARD_PADDING
            }

            // Fondo de tarjeta
            canvas.drawRoundRect(
                MARGIN, yPos, PAGE_WIDTH - MARGIN, yPos + cardHeight,
                8f, 8f, cardBgPaint,
            )
            // Border stroke drawn over the fill, as on the summary card.
            canvas.drawRoundRect(
                MARGIN, yPos, PAGE_WIDTH - MARGIN, yPos + cardHeight,
                8f, 8f, cardBorderPaint,
            )

            // Stripe de color según severidad
            accentStripePaint.color = resolveSeverityStripeColor(diseaseName)
            // 5-point stripe on the card's left edge, coloured from keywords in the display name.
            canvas.drawRoundRect(MARGIN, yPos, MARGIN + 5f, yPos + cardHeight, 4f, 4f, accentStripePaint)

            // Miniatura (izquierda)
            val thumbLeft = MARGIN + 12f
            val thumbTop = yPos + CARD_PADDING
            // Decoded per record and recycled right after drawing, so at most one thumbnail bitmap
            // is held at a time.
            val thumbBitmap = decodeScaledThumbnail(history.imagePath, THUMB_SIZE, THUMB_SIZE)
            if (thumbBitmap != null) {
                val thumbRect = RectF(thumbLeft, thumbTop, thumbLeft + THUMB_SIZE, thumbTop + THUMB_SIZE)
                canvas.drawBitmap(thumbBitmap, null, thumbRect, null)
                canvas.drawRect(thumbRect, cardBorderPaint)
                thumbBitmap.recycle()
            } else {
                // Placeholder box when the path is blank, the file is missing or decoding fails.
                val placeholder = Paint().apply { color = Color.parseColor("#ECEFF1") }
                canvas.drawRect(thumbLeft, thumbTop, thumbLeft + THUMB_SIZE, thumbTop + THUMB_SIZE, placeholder)
                canvas.drawRect(thumbLeft, thumbTop, thumbLeft + THUMB_SIZE, thumbTop + THUMB_SIZE, cardBorderPaint)
                canvas.drawText("Sin imagen", thumbLeft + 22f, thumbTop + THUMB_SIZE / 2f, metaPaint)
            }

            // Texto (derecha)
            var textY = yPos + CARD_PADDING
            canvas.save()
            canvas.translate(textLeft, textY)
            titleLayout.draw(canvas)
            canvas.restore()
            textY += titleLayout.height + 3f

            canvas.save()
            canvas.translate(textLeft, textY)
            metaLayout.draw(canvas)
            canvas.restore()
            textY += metaLayout.height + 5f

            canvas.save()
            canvas.translate(textLeft, textY)
            annotationLayout.draw(canvas)
            canvas.restore()

            // Next card starts 10 points below this one.
            yPos += cardHeight + 10f
        }

        // Closes the last page; with no records that page holds only the section heading.
        drawPageFooter(canvas, pageNum, metaPaint)
        pdfDocument.finishPage(currentPage)

        // Millisecond timestamp in the name keeps repeated exports from overwriting each other in
        // the cache.
        val pdfFile = File(context.cacheDir, "reporte_completo_paltoscan_${System.currentTimeMillis()}.pdf")
        // The finally block closes the document even when writing fails; the exception still
        // reaches the caller.
        try {
            FileOutputStream(pdfFile).use { out ->
                pdfDocument.writeTo(out)
            }
        } finally {
            pdfDocument.close()
        }

        return pdfFile
    }

    /** Abre el PDF con un visor externo; si no hay ninguno, recurre al menú Compartir. */
    fun viewPdfReport(context: Context, pdfUri: Uri) {
        // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
        // content URI; assigning flags replaces any earlier flags.
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(pdfUri, "application/pdf")
            clipData = ClipData.newRawUri("Reporte PaltoScan", pdfUri)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        // The chooser is the intent actually launched, so it carries the read grant too.
        val chooser = Intent.createChooser(viewIntent, "Abrir Reporte PDF con...").apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(chooser)
        } catch (e: Exception) {
            Timber.tag("HistoryReportPdf").w(e, "Sin visor PDF externo, cambiando a menú Compartir")
            sharePdfReport(context, pdfUri, emptyList())
        }
    }

    /** Invoca el menú nativo de compartir con el PDF adjunto. */
    fun sharePdfReport(context: Context, pdfUri: Uri, histories: List<History>) {
        // With records the message body comes from HistoryExportHelper; the viewer fallback passes
        // an empty list and gets the fixed text.
        val textBody = if (histories.isNotEmpty()) {
            HistoryExportHelper.generateSummaryText(histories)
        } else {
            "🥑 Reporte Integral PaltoScan PRO (Gráficos + Evidencias Fotográficas)"
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_SUBJECT, "Reporte Integral Fitosanitario PaltoScan PRO")
            putExtra(Intent.EXTRA_TEXT, textBody)
            putExtra(Intent.EXTRA_STREAM, pdfUri)
            clipData = ClipData.newRawUri("Reporte PaltoScan", pdfUri)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        val chooser = Intent.createChooser(shareIntent, "Compartir Reporte PDF Completo").apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // No try here; a launch failure propagates to the caller.
        context.startActivity(chooser)
    }

    /**
     * Lowercases with Locale.ROOT and picks the first keyword found in the order avanzado,
     * intermedio, inicial, saludable; a name with both "inicial" and "avanzado" gets the avanzado
     * colour, and a name with none gets the default.
     */
    private fun resolveSeverityStripeColor(displayName: String): Int {
        val lower = displayName.lowercase(Locale.ROOT)
        return when {
            "avanzado" in lower -> Color.parseColor("#C62828")
            "intermedio" in lower -> Color.parseColor("#EF6C00")
            "inicial" in lower -> Color.parseColor("#F9A825")
            "saludable" in lower -> Color.parseColor("#2E7D32")
            else -> Color.parseColor("#1565C0")
        }
    }

    private fun drawCenteredBitmapSection(
        canvas: Canvas,
        bitmap: Bitmap,
        caption: String,
        topY: Float,
        maxWidth: Float,
        maxHeight: Float,
        captionPaint: TextPaint,
        borderPaint: Paint,
    ): Float {
        // Draws nothing and returns topY unchanged for an empty bitmap or a height budget of 20
        // points or less.
        if (bitmap.width <= 0 || bitmap.height <= 0 || maxHeight <= 20f) return topY
        // The smaller ratio makes the image fit both bounds and may enlarge it; e.g. 1000×500 into
        // 531×226 gives min(0.531, 0.452) = 0.452, so 452×226 at x = 32 + (531 - 452) / 2 = 71.5.
        val scale = minOf(maxWidth / bitmap.width, maxHeight / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val offsetX = MARGIN + (maxWidth - drawWidth) / 2f
        val rect = RectF(offsetX, topY, offsetX + drawWidth, topY + drawHeight)
        canvas.drawBitmap(bitmap, null, rect, null)
        canvas.drawRect(rect, borderPaint)
        // Caption baseline sits 11 points below the image; the returned y is 8 points below that
        // baseline.
        val captionY = topY + drawHeight + 11f
        canvas.drawText(caption, MARGIN, captionY, captionPaint)
        return captionY + 8f
    }

    private fun drawPageFooter(
        canvas: Canvas,
        pageNum: Int,
        paint: TextPaint,
    ) {
        // Baseline 14 points above the page bottom, inside the reserved footer band.
        canvas.drawText(
            "PaltoScan · Nimbus Labs (https://www.nimbuslabs.example) · Página $pageNum",
            MARGIN,
            PAGE_HEIGHT - 14f,
            paint,
        )
    }

    /** Carga una miniatura de la foto del reporte desde disco (sub-muestreada y con orientación EXIF). */
    private fun decodeScaledThumbnail(imagePath: String?, reqWidth: Int, reqHeight: Int): Bitmap? {
        // Returns null for a blank path, a missing file, a failed decode or any exception, and
        // callers then draw the placeholder.
        if (imagePath.isNullOrBlank()) return null
        return try {
            val file = File(imagePath)
            if (!file.exists()) return null

            // Bounds-only pass reads the image dimensions without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)

            // Doubles the sample size while both dimensions still exceed twice the target; e.g.
            // 4000×3000 for 96 stops at 16, decoding about 250×187 because 3000/16 = 187 is not
            // above 192.
            var sampleSize = 1
            while (
                bounds.outWidth / sampleSize > reqWidth * 2 &&
                bounds.outHeight / sampleSize > reqHeight * 2
            ) {
                sampleSize *= 2
            }

            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                // RGB_565 uses two bytes per pixel and drops alpha.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val raw = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
            // Orientation is read from the file's EXIF tag because decodeFile does not apply it.
            applyExifOrientation(file.absolutePath, raw)
        } catch (e: Exception) {
            Timber.tag("HistoryReportPdf").w(e, "No se pudo decodificar miniatura $imagePath")
            null
        }
    }

    /**
     * Returns the source unchanged for normal or any other orientation value, or when EXIF reading
     * fails; otherwise returns a rotated copy.
     */
    private fun applyExifOrientation(path: String, source: Bitmap): Bitmap {
        return try {
            val exif = ExifInterface(path)
            val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> return source
            }
            val matrix = Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            // createBitmap can return the source itself, so it is recycled only when a new bitmap
            // was produced.
            if (rotated !== source) source.recycle()
            rotated
        } catch (_: Exception) {
            source
        }
    }

    /**
     * Null or blank input yields "", so callers can test the result with isNotBlank.
     */
    private fun cleanHtml(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val plain = Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString()
        // Every run of whitespace, newlines included, becomes a single space so the text flows as
        // one paragraph.
        return plain.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Result never exceeds maxChars: 200 characters with a limit of 150 keep the first 147, trim
     * trailing spaces and append "...".
     */
    private fun truncateText(text: String, maxChars: Int): String =
        if (text.length <= maxChars) text else "${text.take(maxChars - 3).trimEnd()}..."

    /**
     * Width is clamped to at least 40 so the builder always gets a positive width.
     */
    private fun buildStaticLayout(text: String, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(
            text,
            0,
            text.length,
            paint,
            width.coerceAtLeast(40),
        ).apply {
            setAlignment(Layout.Alignment.ALIGN_NORMAL)
            setLineSpacing(1.5f, 1.05f)
            // Without top and bottom padding the layout height covers only the text lines, which
            // the card height arithmetic relies on.
            setIncludePad(false)
        }.build()

    /**
     * Draws text with its top-left at (x, y) and returns the y just below it, letting callers
     * chain sections.
     */
    private fun drawWrappedText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Int,
        paint: TextPaint,
    ): Float {
        val layout = buildStaticLayout(text, paint, width)
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        return y + layout.height
    }
}
