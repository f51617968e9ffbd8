/*
 * Stores diagnoses in one SQLite table and maps rows to History objects and back. insert writes a
 * row, while getAll and getById share one private query that always sorts newest first and builds
 * each row through toHistory. Every instance opens the same file, so the row ResultFragment
 * inserts is the one HistoryViewModel later reads.
 */
package com.sellarix.paltoscan.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.sellarix.paltoscan.data.local.entity.History

/**
 * Base de datos SQLite del historial (tabla `history`), la misma para todas las pantallas.
 */
class HistoryDatabase(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT keeps the ids of deleted rows from being handed out again; only
        // diseaseName, section and timestamp must be present.
        db.execSQL(
            "CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, diseaseName TEXT NOT NULL, " +
                "section TEXT NOT NULL, description TEXT, treatment TEXT, prevention TEXT, causes TEXT, " +
                "imagePath TEXT, timestamp INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Inserts the record under a new id, which it returns. */
    fun insert(history: History): Long {
        val values = ContentValues().apply {
            put("diseaseName", history.diseaseName)
            put("section", history.section)
            put("description", history.description)
            put("treatment", history.treatment)
            put("prevention", history.prevention)
            put("causes", history.causes)
            put("imagePath", history.imagePath)
            put("timestamp", history.timestamp)
        }
        // Throws SQLException on failure instead of returning -1.
        return writableDatabase.insertOrThrow("history", null, values)
    }

    fun getAll(): List<History> = query(null, null)

    fun getById(id: Int): History? = query("id = ?", arrayOf(id.toString())).firstOrNull()

    fun deleteAll() {
        writableDatabase.delete("history", null, null)
    }

    /**
     * Rows with equal timestamps fall back to the higher id first, so the later insert still
     * leads. toList runs inside use because the sequence is lazy: the cursor closes only after
     * every row is read, and the sequence ends at the first failed moveToNext.
     */
    private fun query(selection: String?, args: Array<String>?): List<History> =
        readableDatabase.query("history", null, selection, args, null, null, "timestamp DESC, id DESC")
            .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.toHistory() else null }.toList() }

    /**
     * Column names must match onCreate; getColumnIndexOrThrow throws for a missing one, and NULL
     * text columns come back as null.
     */
    private fun Cursor.toHistory() = History(
        id = getInt(getColumnIndexOrThrow("id")),
        diseaseName = getString(getColumnIndexOrThrow("diseaseName")),
        section = getString(getColumnIndexOrThrow("section")),
        description = getString(getColumnIndexOrThrow("description")),
        treatment = getString(getColumnIndexOrThrow("treatment")),
        prevention = getString(getColumnIndexOrThrow("prevention")),
        causes = getString(getColumnIndexOrThrow("causes")),
        imagePath = getString(getColumnIndexOrThrow("imagePath")),
        timestamp = getLong(getColumnIndexOrThrow("timestamp"))
    )

    private companion object {
        const val DATABASE_NAME = "paltoscan.db"
    }
}
