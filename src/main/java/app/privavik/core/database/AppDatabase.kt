/*
 * Room database with five tables: downloads, favorites, search history, page cache and tracked
 * apps. It exposes one DAO per table. Callers create it once through build, then reach each table
 * through its accessor.
 */
package app.privavik.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        DownloadEntity::class,
        FavoriteEntity::class,
        SearchHistoryEntity::class,
        PageCacheEntity::class,
        TrackedAppEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloads(): DownloadDao
    abstract fun favorites(): FavoriteDao
    abstract fun searchHistory(): SearchHistoryDao
    abstract fun pageCache(): PageCacheDao
    abstract fun trackedApps(): TrackedAppDao

    companion object {
        /**
         * With fallbackToDestructiveMigration and no migrations added, a version change drops and
         * recreates every table, so all stored rows are lost.
         */
        fun build(context: Context): AppDatabase = Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "privavik.db",
        ).fallbackToDestructiveMigration().build()
    }
}
