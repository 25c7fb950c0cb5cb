/*
 * Seeds the built-in CET4 and CET6 wordbooks when they have no words, first moving
 * legacyNativeAlias data onto the CET4 id so that data is kept.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.seed.Cet4Seed
import io.torvoza.app.data.seed.Cet6Seed

suspend fun TorvoZaRepository.ensureBuiltinWordbooks(): Int {
    if (dao.countWords("builtin-cet4") == 0) {
        // Words, study events, review states and wrong states are renamed together so the history
        // stays with the new id.
        if (dao.countWordsForMigration(legacyNativeAlias) > 0) {
            dao.renameWordsWordbook(legacyNativeAlias, "builtin-cet4")
            dao.renameStudyEventsWordbook(legacyNativeAlias, "builtin-cet4")
            dao.renameReviewStatesWordbook(legacyNativeAlias, "builtin-cet4")
            dao.renameWrongStatesWordbook(legacyNativeAlias, "builtin-cet4")
            // The wordbook row is renamed only when no CET4 row exists yet.
            if (dao.countWordbooks("builtin-cet4") == 0) {
                dao.renameWordbook(legacyNativeAlias, "builtin-cet4")
            }
        }
    }
    // This is checked again because the migration may have filled CET4.
    if (dao.countWords("builtin-cet4") == 0) {
        dao.insertWordbook(WordbookEntity(id = "builtin-cet4", name = "CET4", builtIn = true))
        dao.insertWords(Cet4Seed.load(context))
    }
    if (dao.countWords("builtin-cet6") == 0) {
        dao.insertWordbook(WordbookEntity(id = "builtin-cet6", name = "CET6", builtIn = true))
        dao.insertWords(Cet6Seed.load(context))
    }

    // This runs on every call, even when nothing was seeded.
    return dao.reopenLegacyCorrectedWrongStates()
}
