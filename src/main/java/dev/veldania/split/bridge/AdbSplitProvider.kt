/*
 * Content provider that accepts a backend binder through call and passes it to AdbSplitConnection.
 * Every data operation is a no-op that returns null or 0.
 */
package dev.veldania.split.bridge

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle

/** Receives the backend binder that AdbSplitMain offers from `adb shell` (authority dev.veldania.adb.split). */
class AdbSplitProvider : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Null extras also fails the protocol check, since null is not 1; past this line extras is
        // non-null. Any other method or protocol gives a null result.
        if (method != "activate" || extras?.getInt("protocol") != 1) return null
        val backend = extras.getBinder("backend") ?: return null
        // The reply tells the caller whether offer took the binder.
        return Bundle().apply { putBoolean("accepted", AdbSplitConnection.offer(backend)) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
