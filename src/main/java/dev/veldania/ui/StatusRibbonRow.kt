/*
 * Draws a status row from a connection state, a map of vehicle readings and a dense flag, all
 * fixed at construction. invoke must be called from composable code inside a BoxWithConstraints
 * content lambda, because it reads the enclosing scope's maxWidth to choose the chip width. The
 * chip shows ConnectionChip with an update time that rememberUpdatedAt derives from
 * connection.lastSnapshotAt. The rest of the row goes to StatusReadings.
 */
package dev.veldania.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue

// Status row: a clickable connection chip followed by a width-aware block of vehicle values.
internal class StatusRibbonRow(
    private val connection: VehicleDataManager.ConnectionState,
    private val dense: Boolean,
    private val onConnection: () -> Unit,
    private val values: Map<String, VehicleValue>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Compact means the parent box is narrower than 500dp; for example, a 420dp box that is
        // not dense gets the 148dp chip.
        val compact = boxScope.maxWidth < 500.dp
        val updated = rememberUpdatedAt(connection.lastSnapshotAt)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .testTag("vehicle-status-row"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier
                    .width(
                        when {
                            // dense is checked before compact, so a dense row gets 140dp even on a
                            // wide box, and only a row that is neither gets 184dp.
                            dense -> 140.dp
                            compact -> 148.dp
                            else -> 184.dp
                        },
                    )
                    .heightIn(min = 54.dp)
                    .clickable(onClick = onConnection),
                shape = RoundedCornerShape(15.dp),
                color = Color(0xFFEAF1F8),
                content = { ConnectionChip(dense, connection, updated)() },
            )
            // weight(1f) gives the readings all the width left after the chip and the 10dp gap,
            // and the nested BoxWithConstraints lets StatusReadings read that remaining width.
            BoxWithConstraints(
                modifier = Modifier.weight(1f),
                content = { StatusReadings(values, dense)(this) },
            )
        }
    }
}
