/*
 * Builds a spreadsheet report and a chat-style summary from a list of History records, then shares
 * both through the Android share sheet. shareHistory drives the flow: exportHistoryToCsvFile
 * writes the CSV text from generateCsvContent into the cache directory and gets a content URI, and
 * generateSummaryText supplies the message body. Every CSV field goes through cleanAndEscapeCsv,
 * so markup is stripped and each value is quoted.
 */
package com.sellarix.paltoscan.features.history.util

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.sellarix.paltoscan.data.local.entity.History
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HistoryExportHelper {

    /**
     * Limpia las etiquetas HTML (<br>, <br/>, etc.), las entidades &#42; y escapa comillas para CSV.
     */
    fun cleanAndEscapeCsv(text: String?): String {
        // Null, empty and whitespace-only input all become an empty quoted field, which keeps the
        // column count fixed.
        if (text.isNullOrBlank()) return "\"\""
        // The exact lowercase break forms become newlines before the general tag regex runs. Any
        // other tag, including other spellings of a break, is simply removed.
        val cleaned = text
            .replace("<br>", "\n")
            .replace("<br/>", "\n")
            .replace("<br />", "\n")
            .replace(Regex("<[^>]*>"), "")
            .replace("&#42;", "*")
            .trim()
        // Inner quotes are doubled, so a value such as a"b becomes "a""b". Embedded newlines and
        // commas stay inside one field.
        return "\"${cleaned.replace("\"", "\"\"")}\""
    }

    /**
     * Genera el contenido del archivo CSV compatible con Excel.
     */
    fun generateCsvContent(histories: List<History>): String {
        // Both formatters use the device's default locale and time zone, so the same timestamp can
        // show different dates on different devices.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val builder = StringBuilder()

        // Cabeceras
        builder.append("ID,Fecha,Hora,Plaga_Enfermedad,Seccion,Descripcion,Tratamiento,Prevencion,Causas\n")

        // With an empty list, the result is only the header row.
        histories.forEach { history ->
            val date = Date(history.timestamp)
            val formattedDate = dateFormat.format(date)
            val formattedTime = timeFormat.format(date)

            builder.append(cleanAndEscapeCsv(history.id.toString())).append(",")
            builder.append(cleanAndEscapeCsv(formattedDate)).append(",")
            builder.append(cleanAndEscapeCsv(formattedTime)).append(",")
            builder.append(cleanAndEscapeCsv(history.diseaseName)).append(",")
            builder.append(cleanAndEscapeCsv(history.section)).append(",")
            builder.append(cleanAndEscapeCsv(history.description)).append(",")
            builder.append(cleanAndEscapeCsv(history.treatment)).append(",")
            builder.append(cleanAndEscapeCsv(history.prevention)).append(",")
            builder.append(cleanAndEscapeCsv(history.causes))
            builder.append("\n")
        }
        return builder.toString()
    }

    fun generateSummaryText(histories: List<History>): String {
        if (histories.isEmpty()) {
            return "🥑 *Reporte Fitosanitario PaltoScan*\nNo hay registros disponibles en el historial."
        }

        val total = histories.size
        // Records are counted per distinct diseaseName, so names that differ only in spelling are
        // counted separately.
        val grouped = histories.groupingBy { it.diseaseName }.eachCount()

        val builder = StringBuilder()
        builder.append("🥑 *Reporte Fitosanitario PaltoScan*\n")
        builder.append("📅 Total de análisis foliares realizados: *$total*\n\n")
        builder.append("📊 *Distribución de Incidencias:*\n")

        // Ordenar descendente por incidencia
        grouped.entries.sortedByDescending { it.value }.forEach { (disease, count) ->
            val percentage = (count.toDouble() / total) * 100
            // Locale.US forces a dot as the decimal separator. For example, 3 of 8 records gives
            // 37.5.
            builder.append(" • $disease: $count (${String.format(Locale.US, "%.1f", percentage)}%)\n")
        }

        builder.append("\n📁 _Se adjunta reporte detallado en archivo CSV compatible con Excel para auditoría y trazabilidad agronómica._\n")
        builder.append("_PaltoScan · Acme Labs (https://www.acmelabs.example)_")

        return builder.toString()
    }

    /**
     * Escribe un UTF-8 BOM al inicio para que Microsoft Excel lea correctamente tildes y ñ.
     */
    fun exportHistoryToCsvFile(context: Context, histories: List<History>): Uri {
        // The millisecond timestamp in the name gives each export its own file instead of
        // overwriting an earlier one.
        val fileName = "reporte_paltoscan_${System.currentTimeMillis()}.csv"
        val file = File(context.cacheDir, fileName)

        // UTF-8 BOM
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

        // The BOM bytes go straight to the file stream before the UTF-8 writer wraps it. Closing
        // the writer also closes this stream.
        FileOutputStream(file).use { fos ->
            fos.write(bom)
            OutputStreamWriter(fos, StandardCharsets.UTF_8).use { osw ->
                osw.write(generateCsvContent(histories))
                osw.flush()
            }
        }

        // getUriForFile throws unless a FileProvider is registered under this authority with a
        // path that covers cacheDir.
        val authority = "${context.packageName}.provider"
        return FileProvider.getUriForFile(context, authority, file)
    }

    fun shareHistory(context: Context, histories: List<History>, chooserTitle: String = "Compartir reporte fitosanitario") {
        // Nothing is written or shown for an empty list, so the empty-history summary is never
        // reached from this method.
        if (histories.isEmpty()) return

        val csvUri = exportHistoryToCsvFile(context, histories)
        val textMessage = generateSummaryText(histories)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_SUBJECT, "Reporte Fitosanitario PaltoScan")
            putExtra(Intent.EXTRA_TEXT, textMessage)
            putExtra(Intent.EXTRA_STREAM, csvUri)
            // Setting clipData together with the read flag lets the app chosen from the chooser
            // open the CSV URI.
            clipData = ClipData.newRawUri("Reporte CSV PaltoScan", csvUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(shareIntent, chooserTitle)
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(chooser)
    }
}
