/*
 * Stores key-value memory entries in one SQLite table, with one row per unique key. save
 * overwrites any existing row for its key. get and delete look a row up by exact key. getAll
 * returns the newest entries first.
 */
package com.telravan.ainote

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MemoryDbHelper(context: Context) : SQLiteOpenHelper(context, "ainote_memory.db", null, 1) {

    data class Memory(val id: Long = 0, val key: String, val value: String, val createdAt: Long = 0)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS memory (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                key TEXT UNIQUE NOT NULL,
                value TEXT NOT NULL,
                created_at INTEGER NOT NULL
            )
        """)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun save(key: String, value: String) {
        val db = writableDatabase
        val cv = ContentValues().apply {
            put("key", key)
            put("value", value)
            put("created_at", System.currentTimeMillis())
        }
        // CONFLICT_REPLACE deletes the existing row with the same key and inserts a new one, so
        // that key gets a new id and created_at resets to now.
        db.insertWithOnConflict("memory", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun get(key: String): String? {
        val db = readableDatabase
        val cursor = db.query("memory", arrayOf("value"), "key = ?", arrayOf(key), null, null, null)
        var result: String? = null
        // Returns null when no row matches; because key is UNIQUE, at most one row can match.
        if (cursor.moveToFirst()) {
            result = cursor.getString(0)
        }
        cursor.close()
        return result
    }

    fun getAll(): List<Memory> {
        val db = readableDatabase
        // The LIMIT is appended to the orderBy argument, which caps the result at the 200 newest
        // rows.
        val cursor = db.query("memory", null, null, null, null, null, "created_at DESC LIMIT 200")
        val list = mutableListOf<Memory>()
        while (cursor.moveToNext()) {
            // Indexes 0 to 3 depend on the table's declared column order (id, key, value,
            // created_at), since the query selects all columns.
            list.add(Memory(
                id = cursor.getLong(0),
                key = cursor.getString(1),
                value = cursor.getString(2),
                createdAt = cursor.getLong(3)
            ))
        }
        cursor.close()
        return list
    }

    fun delete(key: String) {
        val db = writableDatabase
        db.delete("memory", "key = ?", arrayOf(key))
    }

}
