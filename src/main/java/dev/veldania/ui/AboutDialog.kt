/*
 * Shows a modal alert dialog with a bold title, one body line in the theme's bodyMedium style and
 * a single text button. Both the button and any dismiss request call onDismiss, so the caller
 * decides whether the dialog stays visible.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AboutDialog(
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("\u77e5\u9053\u4e86") }
        },
        title = {
            Text(
                text = "\u8f66\u4e91\u7f51\u7edc",
                fontWeight = FontWeight.ExtraBold,
            )
        },
        text = {
            Text(
                text = "\u57fa\u4e8e\u90fd\u5e02\u603b\u6307\u6325\u4e91\u63a7\u5e73\u53f0\u5f00\u6e90\u9879\u76ee",
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    )
}
