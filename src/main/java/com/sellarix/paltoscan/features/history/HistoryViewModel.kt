/*
 * Owns one database helper for the history screen and exposes every record through LiveData,
 * refreshing the list from disk when it is observed and after a clear.
 */
package com.sellarix.paltoscan.features.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.sellarix.paltoscan.data.local.HistoryDatabase
import com.sellarix.paltoscan.data.local.entity.History
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Lives as long as the view model; onCleared closes it.
     */
    private val database = HistoryDatabase(application)

    // Reloaded each time an observer becomes active, so records saved elsewhere show on return.
    private val histories = object : MutableLiveData<List<History>>() {
        override fun onActive() {
            viewModelScope.launch { reload() }
        }
    }

    /** All histories, newest first. */
    val allHistories: LiveData<List<History>> = histories

    suspend fun getHistoryById(id: Int): History? = withContext(Dispatchers.IO) { database.getById(id) }

    suspend fun clearAllHistory() {
        withContext(Dispatchers.IO) { database.deleteAll() }
        // Runs after the delete finishes, so observers receive the empty list.
        reload()
    }

    override fun onCleared() {
        database.close()
    }

    private suspend fun reload() {
        // The query runs on IO, and the result is set back on the main thread where viewModelScope
        // resumes, so value can be assigned directly.
        histories.value = withContext(Dispatchers.IO) { database.getAll() }
    }
}
