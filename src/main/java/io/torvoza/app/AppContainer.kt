/*
 * Builds the app's shared dependencies from the Application: the database handle, settings, AI
 * credential and chat history stores, the repository and the update checker, all created eagerly
 * in declaration order.
 */
package io.torvoza.app

import android.app.Application
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.AiChatHistoryStore
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.data.settings.SettingsStore
import io.torvoza.app.update.UpdateChecker

class AppContainer(application: Application) {
    private val database: TorvoZaDatabase = TorvoZaDatabase.get(application)

    val settings: SettingsStore = SettingsStore(application)

    val aiCredentials: AiCredentialStore = AiCredentialStore(application)

    val aiChatHistory: AiChatHistoryStore = AiChatHistoryStore(application)

    /**
     * Declared after settings, so the repository receives that same SettingsStore instance.
     */
    val repository: TorvoZaRepository = TorvoZaRepository(
        context = application,
        database = database,
        settings = settings
    )
    val updateChecker: UpdateChecker = UpdateChecker(application)
}
