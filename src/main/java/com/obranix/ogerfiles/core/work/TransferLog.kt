package com.obranix.ogerfiles.core.work

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Durable log of file transfers, persisted as JSON in SharedPreferences and exposed as a
 * [StateFlow].
 */
class TransferLog(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    /**
     * Stored data is read once, at construction. Missing or unreadable JSON starts the log empty.
     */
    private val state = MutableStateFlow(decodeTransfers(preferences.getString(KEY, "").orEmpty()))
    val records: StateFlow<List<TransferRecord>> = state.asStateFlow()

    /** Inserts [record] or replaces the one with the same id. */
    @Synchronized
    fun upsert(record: TransferRecord) {
        // A replaced record moves to the end, so the list keeps the order records were last
        // written in.
        write(state.value.filterNot { it.id == record.id } + record)
    }

    /** Removes the record with [id]. */
    @Synchronized
    fun remove(id: String) {
        write(state.value.filterNot { it.id == id })
    }

    /**
     * Readers of records see the change at once, even before the disk write lands.
     */
    private fun write(records: List<TransferRecord>) {
        state.value = records
        // apply (lazy disk flush); the in-memory state is already updated.
        preferences.edit {
            putString(KEY, encodeTransfers(records))
        }
    }

    private companion object {
        const val FILE = "ogerfiles_transfers"
        const val KEY = "records"
    }
}
