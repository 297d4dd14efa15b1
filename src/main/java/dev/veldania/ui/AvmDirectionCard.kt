package dev.veldania.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One direction card of the 2x2 grid; no frame ABI is verified, so it shows no picture.
internal class AvmDirectionCard(private val direction: String) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(direction, Modifier.padding(12.dp), color = Ink, style = MaterialTheme.typography.titleMedium)
        Text("原厂画面请在原车全景中查看", Modifier.padding(horizontal = 12.dp), color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}
