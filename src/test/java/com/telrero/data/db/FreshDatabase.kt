package com.telrero.data.db

import android.content.Context

/**
 * AppDatabase keeps one instance per process, and tests share a process: close it and open the
 * database again in this test's data directory.
 */
internal fun freshDatabase(context: Context): AppDatabase {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    return AppDatabase.getInstance(context)
}
