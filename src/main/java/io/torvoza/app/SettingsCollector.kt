package io.torvoza.app

import io.torvoza.app.data.settings.TorvoZaSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(
    private val model: TorvoZaViewModel
) : FlowCollector<TorvoZaSettings> {
    /**
     * Each settings emission replaces the previous value in view-model state.
     */
    override suspend fun emit(value: TorvoZaSettings) {
        model._settings.value = value
    }
}
