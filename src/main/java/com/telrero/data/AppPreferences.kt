package com.telrero.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "telrero_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { ex ->
        Log.w("TelreRo", "Preferences DataStore corrupted — resetting to defaults", ex)
        PreferencesFactory.createEmpty()
    },
)

/**
 * A read IOException becomes one empty Preferences; other errors still propagate.
 */
internal fun Flow<Preferences>.catchIO(): Flow<Preferences> = catch { e ->
    if (e is IOException) {
        emit(PreferencesFactory.createEmpty())
    } else {
        throw e
    }
}
