/*
 * Wraps the caller's content in a rounded, translucent white card that fills the available width,
 * with the title in Ink above the content.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun FeatureCard(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Alpha 0xCC is 204/255, about 80% opaque, so the app's background still shows faintly through
    // the card.
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color(0xCCFFFFFF)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = Ink, style = MaterialTheme.typography.titleMedium)
            // The caller's items run in the same Column scope as the title, so they get the same 8
            // dp spacing.
            content()
        }
    }
}
