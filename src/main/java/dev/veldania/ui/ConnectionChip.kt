/*
 * Draws a compact connection-status block: a header row with the VDBUS label, a 6 dp dot and a
 * connected or not-connected word, then a latency line and an update line that shows the given
 * updated text. The instance is itself a composable function: a caller builds it with its three
 * values and invokes it like any @Composable () -> Unit. It holds no state of its own and reads
 * connection.connected on each composition. The dense flag only changes how the two small lines
 * are arranged.
 */
package dev.veldania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.veldania.data.VehicleDataManager

/**
 * The constructor values are fixed for the instance, so showing a new status or time means
 * building a new ConnectionChip.
 */
internal class ConnectionChip(
    private val dense: Boolean,
    private val connection: VehicleDataManager.ConnectionState,
    private val updated: String
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = "VDBUS",
                    color = Ink,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1
                )
                // RoundedCornerShape(50) rounds each corner by 50 percent, so the 6 dp square
                // renders as a circle. Its color and the status text's color test the same
                // connection.connected flag, so the dot and the word always match.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .background(
                            color = if (connection.connected) Color(0xFF16804A) else Muted,
                            shape = RoundedCornerShape(50)
                        )
                )
                // Shows 已连接 when connected is true and 未连接 otherwise.
                Text(
                    text = if (connection.connected) "已连接" else "未连接",
                    color = if (connection.connected) Color(0xFF16804A) else Muted,
                    fontSize = 11.sp,
                    softWrap = false,
                    maxLines = 1
                )
            }
            // In dense mode the latency and update lines stack with 1 dp between them; otherwise
            // they sit side by side 8 dp apart. Both branches repeat the same Text styling, so a
            // style change has to be made in both.
            if (dense) {
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        text = "延迟 --",
                        color = Muted,
                        fontSize = 9.sp,
                        lineHeight = 12.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                    // updated is inserted verbatim after 更新, so an empty string leaves only the
                    // label.
                    Text(
                        text = "更新 $updated",
                        color = Muted,
                        fontSize = 9.sp,
                        lineHeight = 12.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "延迟 --",
                        color = Muted,
                        fontSize = 9.sp,
                        lineHeight = 12.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                    Text(
                        text = "更新 $updated",
                        color = Muted,
                        fontSize = 9.sp,
                        lineHeight = 12.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
