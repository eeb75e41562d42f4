package com.sytedex.tryon

import android.content.Context
import android.util.Log

/** Logs each error and keeps the last one in the app's preferences for diagnostics(). */
object Diag {

    private const val PREFS = "diag"

    fun error(context: Context, tag: String, throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("last", "$tag: ${throwable.message ?: throwable.javaClass.name}")
            .apply()
    }

    /** The last error, or null when none was recorded. */
    fun last(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last", null)
}
