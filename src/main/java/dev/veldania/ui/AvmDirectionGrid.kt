/*
 * Lays out four direction labels as equal-sized cards in two rows inside a column whose height is
 * fixed at construction. The class is called like a composable function, and each card builds an
 * AvmDirectionCard from its label and invokes it with the card's content scope.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * gridHeight is the total height shared by both rows and the gap between them.
 */
class AvmDirectionGrid(private val gridHeight: Dp) {
    // 2x2 grid of camera direction cards
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each inner list becomes one row, and equal weights split the height left after the
            // 12dp gap, so a 212dp grid gives 100dp rows.
            listOf(
                listOf("前方", "后方"),
                listOf("左侧", "右侧"),
            ).forEach { rowDirections ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights give both cards in a row the same width, and fillMaxHeight
                    // stretches each card to the full row height.
                    rowDirections.forEach { direction ->
                        Card(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            colors = CardDefaults.cardColors(
                                containerColor = Color(0xFFE8F2FF),
                            ),
                            content = { AvmDirectionCard(direction)(this) },
                        )
                    }
                }
            }
        }
    }
}
