/*
 * Builds a single-page PDF diagnosis report from a RecognitionResult, optional photo and heatmap
 * bitmaps and an optional weather note, saves it in the app cache and returns a FileProvider
 * content URI. openOrSharePdfIntent then turns that URI into a chooser Intent. The layout flows
 * from top to bottom: a running currentY is passed into drawWrappedText or drawSection, which draw
 * with StaticLayout and return the y just below what they drew. Disease keys are resolved through
 * DiseaseRepository for display names and HTML bodies, and the action-level and second-suspicion
 * texts come from public helpers that other code can call as well.
 */
package com.sellarix.paltoscan.features.result

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.FileProvider

import com.sellarix.paltoscan.domain.model.RecognitionResult
import com.sellarix.paltoscan.features.diseaseInfo.DiseaseRepository

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagnosisPdfHelper {

    /**
     * Does all drawing and the file write synchronously on the calling thread and starts no
     * activity; pass the returned URI to openOrSharePdfIntent to show it. Only one page is
     * started, so all content is drawn on it.
     */
    fun generateAndSharePdf(
        context: Context,
        result: RecognitionResult,
        originalBitmap: Bitmap?,
        heatmapBitmap: Bitmap? = null,
        weatherMessage: String?
    ): Uri {
        val pdfDocument = PdfDocument()
        val pageWidth = 595
        val pageHeight = 842
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas

        val margin = 36f
        // With a margin of 36 on both sides, contentWidth is 595 − 72 = 523 points, the width used
        // by the full-width sections below.
        val contentWidth = (pageWidth - 2 * margin).toInt()
        // currentY is the running top edge for the next block; each drawing step reads it and then
        // sets it to the y just below its own output.
        var currentY = margin

        // Header Block (Branded)
        val headerPaint = Paint().apply {
            color = Color.parseColor("#1B5E20")
        }
        // The header band spans y 36 to 102 (66 high) across the content width.
        canvas.drawRoundRect(margin, currentY, pageWidth - margin, currentY + 66f, 10f, 10f, headerPaint)
        
        val headerTextPaint = TextPaint().apply {
            color = Color.WHITE
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val subHeaderPaint = TextPaint().apply {
            color = Color.parseColor("#E8F5E9")
            textSize = 9.5f
            isAntiAlias = true
        }
        canvas.drawText("PALTO SCAN — REPORTE FITOSANITARIO", margin + 14f, currentY + 26f, headerTextPaint)
        // The timestamp uses the device's default locale and the moment of generation.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        canvas.drawText("ACME LABS · https://www.acmelabs.example · Fecha: ${dateFormat.format(Date())}", margin + 14f, currentY + 48f, subHeaderPaint)
        // 82 is the 66-point band plus a 16-point gap, so the images and the info column start at
        // y 118.
        currentY += 82f

        // Photographic Evidence (Side-by-Side when both images are valid, otherwise a single one)
        val validOriginal = if (originalBitmap != null && !originalBitmap.isRecycled && originalBitmap.width > 0 && originalBitmap.height > 0) originalBitmap else null
        val validHeatmap = if (heatmapBitmap != null && !heatmapBitmap.isRecycled && heatmapBitmap.width > 0 && heatmapBitmap.height > 0) heatmapBitmap else null

        val evidencePaint = Paint().apply {
            color = Color.parseColor("#CFD8DC")
            style = Paint.Style.STROKE
            strokeWidth = 1.5f
        }
        val evidenceCaptionPaint = TextPaint().apply {
            color = Color.parseColor("#546E7A")
            textSize = 8.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        // Every branch below assigns both values: evidenceBottomY is where the image column ends,
        // and infoColX is where the text column starts.
        val evidenceBottomY: Float
        val infoColX: Float

        // Worked layout: with both images at 104 and a gap of 10, the heatmap starts at x 150 and
        // the text column at 36 + 208 + 10 + 14 = 268.
        if (validOriginal != null && validHeatmap != null) {
            // DUAL-IMAGE MODE (Original & Heatmap)
            val imgSize = 104
            val gap = 10f

            // Draw Original
            val scaledOriginal = Bitmap.createScaledBitmap(validOriginal, imgSize, imgSize, true)
            canvas.drawBitmap(scaledOriginal, margin, currentY, null)
            canvas.drawRect(margin, currentY, margin + imgSize, currentY + imgSize, evidencePaint)
            canvas.drawText("Foto original", margin + imgSize / 2f, currentY + imgSize + 11f, evidenceCaptionPaint)
            // createScaledBitmap can return the source itself when it already has the target size;
            // the identity check keeps the caller's bitmap from being recycled.
            if (scaledOriginal != validOriginal) scaledOriginal.recycle()

            // Draw Heatmap
            val heatmapX = margin + imgSize + gap
            val scaledHeatmap = Bitmap.createScaledBitmap(validHeatmap, imgSize, imgSize, true)
            canvas.drawBitmap(scaledHeatmap, heatmapX, currentY, null)
            canvas.drawRect(heatmapX, currentY, heatmapX + imgSize, currentY + imgSize, evidencePaint)
            canvas.drawText("Mapa de calor", heatmapX + imgSize / 2f, currentY + imgSize + 11f, evidenceCaptionPaint)
            if (scaledHeatmap != validHeatmap) scaledHeatmap.recycle()

            // The extra 20 leaves room for the caption drawn at +11 under the image; with currentY
            // at 118 this gives 242.
            evidenceBottomY = currentY + imgSize + 20f
            infoColX = margin + imgSize * 2 + gap + 14f

        } else if (validOriginal != null || validHeatmap != null) {
            // SINGLE-IMAGE MODE (only one valid image)
            val imgSize = 135
            // The else-if condition ensures that at least one bitmap is non-null, so the !! here
            // cannot throw.
            val primaryBitmap = validOriginal ?: validHeatmap!!
            val label = if (validOriginal != null) "Foto original" else "Mapa de calor"
            val scaledImg = Bitmap.createScaledBitmap(primaryBitmap, imgSize, imgSize, true)

            canvas.drawBitmap(scaledImg, margin, currentY, null)
            canvas.drawRect(margin, currentY, margin + imgSize, currentY + imgSize, evidencePaint)
            canvas.drawText(label, margin + imgSize / 2f, currentY + imgSize + 11f, evidenceCaptionPaint)
            if (scaledImg != primaryBitmap) scaledImg.recycle()

            evidenceBottomY = currentY + imgSize + 20f
            // Here the text column starts at 36 + 135 + 16 = 187, and evidenceBottomY is 118 + 135
            // + 20 = 273.
            infoColX = margin + imgSize + 16f
        } else {
            // With no image, the info text takes the full width from the left margin and no image
            // column is reserved.
            evidenceBottomY = currentY
            infoColX = margin
        }

        // This is the width from infoColX to the right margin: 291 in dual mode, 372 in single
        // mode and 523 with no image.
        val wrapWidth = (pageWidth - margin - infoColX).toInt()
        // The text column starts at the same top as the images, offset by 4, so it is drawn beside
        // them, not below them.
        currentY += 4f

        // Meta-Details drawn within the wrapping flow
        val resolvedName = DiseaseRepository.getDisplayName(result.diseaseName)
        
        val sectionHeaderPaint = TextPaint().apply {
            color = Color.parseColor("#1B5E20")
            textSize = 13.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val normalPaint = TextPaint().apply {
            color = Color.parseColor("#212121")
            textSize = 10f
            isAntiAlias = true
        }
        val smallNormalPaint = TextPaint().apply {
            color = Color.parseColor("#455A64")
            textSize = 9f
            isAntiAlias = true
        }

        currentY = drawWrappedText(canvas, "Diagnóstico: $resolvedName", infoColX, currentY, wrapWidth, sectionHeaderPaint) + 4f
        // The rejection key prints N/A instead of the model probability; the comparison uses the
        // raw key, not the resolved display name.
        val confidenceStr = if (result.diseaseName == "No es una hoja") "N/A (Rechazo preventivo)" else result.probabilityString
        currentY = drawWrappedText(canvas, "Certeza del modelo: $confidenceStr", infoColX, currentY, wrapWidth, normalPaint) + 3f

        // This line is drawn only when secondSuspicionText returns non-null.
        secondSuspicionText(result)?.let {
            currentY = drawWrappedText(canvas, it, infoColX, currentY, wrapWidth, normalPaint) + 3f
        }

        // Disease key -> Agronomic Action Level
        val severityText = resolveAgronomicActionSummary(result.diseaseName)
        // The summary is chosen from the raw disease key by resolveAgronomicActionSummary, not
        // from the display name.
        currentY = drawWrappedText(canvas, "Nivel de acción: $severityText", infoColX, currentY, wrapWidth, normalPaint) + 6f
        
        val privacyNote = "Análisis local sin conexión · Diagnóstico fitosanitario automatizado"
        currentY = drawWrappedText(canvas, privacyNote, infoColX, currentY, wrapWidth, smallNormalPaint)

        // Advance currentY so it clears whichever column is taller (images vs text info)
        currentY = maxOf(evidenceBottomY, currentY + 14f)

        // Divisory Line
        val linePaint = Paint().apply {
            color = Color.parseColor("#B0BEC5")
            strokeWidth = 1f
        }
        canvas.drawLine(margin, currentY, pageWidth - margin, currentY, linePaint)
        currentY += 14f

        // User Weather Context observation
        if (!weatherMessage.isNullOrBlank()) {
            // From here on, sections use the full width from margin with contentWidth, not the
            // text column beside the images.
            currentY = drawSection(canvas, "Condición Agroclimática", weatherMessage, margin, currentY, contentWidth, sectionHeaderPaint, normalPaint)
        }

        // Resolved Agronomic Properties (Master Repository)
        val repoInfo = DiseaseRepository.diseaseDatabase[result.diseaseName]
        val cleanDesc = cleanHtml(repoInfo?.description)
        val cleanTreat = cleanHtml(repoInfo?.treatment)
        val cleanPrev = cleanHtml(repoInfo?.prevention)

        if (cleanDesc.isNotBlank()) {
            currentY = drawSection(canvas, "Descripción Técnica del Daño", cleanDesc, margin, currentY, contentWidth, sectionHeaderPaint, normalPaint)
        }
        // Later sections are drawn only while currentY is above fixed thresholds: treatment needs
        // currentY below 712, and prevention needs it below 752.
        if (cleanTreat.isNotBlank() && currentY < pageHeight - 130f) {
            currentY = drawSection(canvas, "Tratamiento y Manejo Integrado", cleanTreat, margin, currentY, contentWidth, sectionHeaderPaint, normalPaint)
        }
        if (cleanPrev.isNotBlank() && currentY < pageHeight - 90f) {
            // The returned y is not kept because nothing flows after this section; the footer is
            // placed at a fixed distance from the page bottom.
            drawSection(canvas, "Medidas Preventivas en Huerto", cleanPrev, margin, currentY, contentWidth, sectionHeaderPaint, normalPaint)
        }

        // Footer Block (Local Data Audit & Branding)
        canvas.drawText("Generado localmente sin internet por PaltoScan · ACME LABS (https://www.acmelabs.example)", margin, pageHeight - 22f, smallNormalPaint)

        pdfDocument.finishPage(page)

        // Save file to cache with unique timestamp
        val file = File(context.cacheDir, "ficha_fitosanitaria_paltoscan_${System.currentTimeMillis()}.pdf")
        // The page must be finished before writeTo, and close runs whether or not the write succeeds.
        try {
            FileOutputStream(file).use { outStream ->
                pdfDocument.writeTo(outStream)
            }
        } finally {
            pdfDocument.close()
        }

        // Content URI through the app's FileProvider
        return FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
    }

    /**
     * Constructs an Intent to view the PDF report.
     * Uses ACTION_VIEW with clipData, falling back to ACTION_SEND when no viewer can handle it.
     */
    fun openOrSharePdfIntent(context: Context, pdfUri: Uri): Intent {
        // Attempt 1: Direct view for instant reading
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            // The fixed MIME type means only activities that accept PDF content match this intent.
            setDataAndType(pdfUri, "application/pdf")
            // ClipData carries the URI so that the read grant still reaches the target when the
            // intent is wrapped in a chooser.
            clipData = ClipData.newRawUri("Ficha Fitosanitaria PaltoScan", pdfUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // resolveActivity returns null when no installed activity handles ACTION_VIEW for this
        // data and type, which switches to the send fallback.
        return if (viewIntent.resolveActivity(context.packageManager) != null) {
            Intent.createChooser(viewIntent, "Abrir Ficha Fitosanitaria PDF").apply {
                // The chooser wrapper carries the read-grant flag as well as the inner intent.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            // Attempt 2: Share sheet
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                // ACTION_SEND receivers read the attachment from EXTRA_STREAM; the matching
                // clipData lets the permission grant cover it.
                putExtra(Intent.EXTRA_STREAM, pdfUri)
                clipData = ClipData.newRawUri("Ficha Fitosanitaria PaltoScan", pdfUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            Intent.createChooser(shareIntent, "Exportar Ficha Fitosanitaria PDF").apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    /**
     * The second suspicion's line, shared with the result screen. secondProbability is a 0..1
     * fraction, shown truncated. For example, 0.127 prints as 12%, and values of 0.05 or less are
     * hidden (null).
     */
    fun secondSuspicionText(result: RecognitionResult): String? {
        if (!result.secondDiseaseName.isNullOrBlank() && result.secondProbability > 0.05f) {
            val secondDisplayName = DiseaseRepository.getDisplayName(result.secondDiseaseName)
            return "Segunda sospecha: $secondDisplayName (${(result.secondProbability * 100).toInt()}%)"
        }
        return null
    }

    /**
     * A null key becomes the empty string, which matches no case and gets the default text.
     */
    fun resolveAgronomicActionSummary(diseaseKey: String?): String {
        val key = diseaseKey ?: ""
        // The order of cases matters: exact keys first, then suffixes, then the prefix. For
        // example, "OtherDisease_Early" gets the early-alert text because endsWith is checked
        // before startsWith.
        return when {
            key == "No es una hoja" -> "Rechazo preventivo (no corresponde a tejido foliar de palto)"
            key == "Diagnóstico Incierto" || key == "No detectado" -> "Repetir captura con luz natural difusa sobre el haz de la hoja"
            key == "Healthy" -> "Óptimo — No requiere aplicación química (ahorro directo de insumo)"
            key.endsWith("_Early") -> "Alerta Temprana — Control cultural, lavado y seguimiento focalizado"
            key.endsWith("_Intermediate") -> "Umbral Económico — Aplicar control biológico o acaricida dirigido"
            key.endsWith("_Advanced") -> "Prioridad Alta — Intervención inmediata focalizada y poda sanitaria"
            key.startsWith("OtherDisease") -> "Validar posible daño fúngico o deficiencia y aplicar manejo sanitario"
            else -> "Evaluar incidencia por árbol y registrar trazabilidad"
        }
    }

    private fun cleanHtml(raw: String?): String {
        // Null or blank input returns an empty string, so callers can skip the whole section with
        // isNotBlank.
        if (raw.isNullOrBlank()) return ""
        // Legacy mode separates block elements with blank lines, and toString drops all styling
        // spans, leaving plain text.
        val parsed = Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString()
        // replace makes one pass over non-overlapping matches, turning each run of exactly three
        // newlines into two; trim removes leading and trailing whitespace.
        return parsed.replace("\n\n\n", "\n\n").trim()
    }

    private fun drawSection(
        canvas: Canvas,
        title: String,
        bodyText: String,
        x: Float,
        startY: Float,
        width: Int,
        titlePaint: TextPaint,
        bodyPaint: TextPaint
    ): Float {
        // The title wraps at the same width as the body, and 3 points separate the title from the
        // body.
        val nextY = drawWrappedText(canvas, title, x, startY, width, titlePaint) + 3f
        return drawWrappedText(canvas, bodyText, x, nextY, width, bodyPaint) + 12f // 12f bottom margin spacing
    }

    // Draws wrapped text at (x, y) and returns the y coordinate just below it
    private fun drawWrappedText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Int,
        paint: TextPaint
    ): Float {
        // A width under 50 is raised to 50 so a very narrow column still lays out. Each line gets
        // 2 extra points plus a 1.05 multiplier, and excluding font padding keeps the returned y
        // tight to the text.
        val staticLayout = StaticLayout.Builder
            .obtain(text, 0, text.length, paint, width.coerceAtLeast(50))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(2f, 1.05f)
            .setIncludePad(false)
            .build()
        // save and restore undo the translate, so the next caller's coordinates stay absolute page
        // coordinates.
        canvas.save()
        canvas.translate(x, y)
        staticLayout.draw(canvas)
        canvas.restore()
        // This is the total height of all wrapped lines plus the start y; callers add their own
        // gaps on top.
        return staticLayout.height + y
    }
}
