/*
 * Renders a full-width translucent white rounded ribbon for the vehicle connection state and
 * values, and formats timestamps as clock text. VehicleStatusRibbon wraps padded content in a
 * Surface and hands the layout scope to StatusRibbonRow. rememberUpdatedAt caches the formatted
 * string per timestamp.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun VehicleStatusRibbon(
    connection: VehicleDataManager.ConnectionState,
    values: Map<String, VehicleValue>,
    onConnection: () -> Unit,
    dense: Boolean = false
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color(0xCCFFFFFF)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            // StatusRibbonRow's result is invoked with the BoxWithConstraints scope, exposing the
            // constraints measured inside the 10 dp and 6 dp padding.
            StatusRibbonRow(connection, dense, onConnection, values)(this)
        }
    }
}

@Composable
internal fun rememberUpdatedAt(timestamp: Long): String =
    remember(timestamp) {
        // Zero or negative timestamps show the placeholder, so 0 gives "--:--:--".
        if (timestamp > 0) {
            // Uses the device's default time zone with a 24-hour pattern.
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
        } else {
            "--:--:--"
        }
    }
