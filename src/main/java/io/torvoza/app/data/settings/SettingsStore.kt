package io.torvoza.app.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Only one DataStore may exist per file name in a process, hence this single top-level delegate.
 */
private val Context.torvoZaDataStore: DataStore<Preferences> by preferencesDataStore(name = "torvoza_settings")
