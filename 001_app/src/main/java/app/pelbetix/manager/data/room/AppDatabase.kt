/*
 * The manager's local database, "manager.db", opened through androidx.sqlite's framework helper.
 */
package app.pelbetix.manager.data.room

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * Holds only the open helper; no tables are defined, and opening the file is left to whoever first
 * asks openHelper for a database.
 */
class AppDatabase(context: Context) {
    val openHelper: SupportSQLiteOpenHelper = FrameworkSQLiteOpenHelperFactory().create(
        SupportSQLiteOpenHelper.Configuration.builder(context)
            .name("manager.db")
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                // Version 1 with empty callbacks: a new file gets no schema, and raising the
                // version would run onUpgrade with no migration.
                override fun onCreate(db: SupportSQLiteDatabase) = Unit
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            })
            .build()
    )
}
