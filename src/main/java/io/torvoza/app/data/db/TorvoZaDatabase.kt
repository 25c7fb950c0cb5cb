/*
 * Builds the app's single Room database from the five entity classes at schema version 4 and hands
 * out its DAO. get creates the instance on its first call and returns that same instance
 * afterwards.
 */
package io.torvoza.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        WordbookEntity::class,
        WordEntity::class,
        StudyEventEntity::class,
        ReviewStateEntity::class,
        WrongStateEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
abstract class TorvoZaDatabase : RoomDatabase() {
    abstract fun dao(): TorvoZaDao

    companion object {
        @Volatile
        private var instance: TorvoZaDatabase? = null

        fun get(context: Context): TorvoZaDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TorvoZaDatabase::class.java,
                    "torvoza-native.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build()
                    .also { instance = it }
            }
    }
}
