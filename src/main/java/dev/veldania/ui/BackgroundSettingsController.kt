/*
 * Holds the display background choice as Compose state and persists it in a private
 * SharedPreferences file: either a built-in preset or a content URI image whose read grant is
 * kept. The UI sets launchPicker to open a picker, passes the chosen URI to acceptDocument, then
 * calls beginLoading followed by loaded or failed while decoding the bitmap. Choosing a preset, or
 * accepting a different image, releases the previous URI's persisted read grant.
 */
package dev.veldania.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

class BackgroundSettingsController(
    private val context: Context,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("display_background", Context.MODE_PRIVATE)

    /**
     * Restores the saved preset by enum name; a missing or unmatched name falls back to
     * WHITE_BLUE.
     */
    var preset by mutableStateOf(
        BackgroundPreset.entries.firstOrNull {
            it.name == preferences.getString("preset", null)
        } ?: BackgroundPreset.WHITE_BLUE,
    )
        private set

    /**
     * Only a saved URI with the content scheme is restored; any other stored value counts as no
     * image.
     */
    internal var documentUri by mutableStateOf(
        preferences.getString("image_uri", null)?.takeIf {
            Uri.parse(it).scheme == "content"
        },
    )
        private set

    var image by mutableStateOf<ImageBitmap?>(null)
        private set

    /**
     * Starts with the loading message when an image URI was restored, because image stays null
     * until a load completes.
     */
    var status by mutableStateOf(
        if (documentUri == null) "\u5f53\u524d\uff1a${preset.label}" else "\u6b63\u5728\u8bfb\u53d6\u80cc\u666f\u56fe\u7247\u2026",
    )
        private set

    var loading by mutableStateOf(false)
        private set

    /**
     * Set by the UI layer; while it is null, chooseImage does nothing.
     */
    internal var launchPicker: (() -> Unit)? = null

    fun chooseImage() {
        launchPicker?.invoke()
    }

    fun selectPreset(value: BackgroundPreset) {
        // The old URI is captured before clearing, so its grant can be released once the
        // preferences no longer point to it.
        val previousDocument = documentUri
        documentUri = null
        image = null
        loading = false
        preset = value
        status = "\u5f53\u524d\uff1a${value.label}"
        // One edit both stores the preset and removes image_uri, so a restart restores the preset
        // instead of the old image.
        preferences.edit()
            .putString("preset", value.name)
            .remove("image_uri")
            .apply()
        releaseGrant(previousDocument)
    }

    fun reset() = selectPreset(BackgroundPreset.WHITE_BLUE)

    /**
     * A non-content URI or a refused grant changes only the status, leaving the current document
     * and preferences as they were.
     */
    internal fun acceptDocument(uri: Uri) {
        if (uri.scheme != "content") {
            status = "\u65e0\u6cd5\u8bfb\u53d6\u8fd9\u5f20\u56fe\u7247\uff0c\u8bf7\u4ece\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668\u91cd\u65b0\u9009\u62e9\u3002"
            return
        }
        try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (_: SecurityException) {
            status = "\u65e0\u6cd5\u4fdd\u7559\u56fe\u7247\u8bfb\u53d6\u6743\u9650\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u53ef\u8bbf\u95ee\u7684\u56fe\u7247\u3002"
            return
        }
        val previousDocument = documentUri
        documentUri = uri.toString()
        preferences.edit().putString("image_uri", documentUri).apply()
        // Picking the same document again keeps its grant, since releasing it would drop the
        // permission just taken.
        if (previousDocument != documentUri) {
            releaseGrant(previousDocument)
        }
    }

    internal fun beginLoading() {
        image = null
        loading = true
        status = "\u6b63\u5728\u8bfb\u53d6\u80cc\u666f\u56fe\u7247\u2026"
    }

    internal fun loaded(bitmap: Bitmap) {
        image = bitmap.asImageBitmap()
        loading = false
        status = "\u5f53\u524d\uff1a\u81ea\u5b9a\u4e49\u56fe\u7247 \u00b7 \u5df2\u4fdd\u5b58\u5728\u672c\u673a\u8bbe\u7f6e\u4e2d"
    }

    internal fun failed() {
        // reset clears the URI and releases its grant, then this failure message replaces the
        // preset status that reset wrote.
        reset()
        status = "\u56fe\u7247\u4e0d\u53ef\u8bbf\u95ee\u6216\u65e0\u6cd5\u89e3\u7801\uff0c\u5df2\u6062\u590d\u9ed8\u8ba4\u80cc\u666f\u3002"
    }

    private fun releaseGrant(value: String?) {
        if (value == null) return
        try {
            context.contentResolver.releasePersistableUriPermission(
                Uri.parse(value),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (_: SecurityException) {
            // A failed release is ignored.
        }
    }
}
