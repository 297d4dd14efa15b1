package dev.veldania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class VehicleAppFooter(
    private val wide: Boolean,
    private val halfWidth: Boolean,
    private val pages: List<String>,
    private val page: MutableState<String>,
    private val shallow: Boolean
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (wide && !halfWidth) 18.dp else 4.dp,
                    vertical = 4.dp
                ),
            horizontalArrangement = Arrangement.spacedBy(
                if (wide && !halfWidth) 12.dp else 2.dp
            ),
            verticalAlignment = Alignment.Top
        ) {
            pages.forEach { item ->
                NavigationItem(
                    title = item,
                    selected = page.value == item,
                    onClick = {
                        page.value = item
                    },
                    modifier = Modifier.weight(1f),
                    narrowLabel = shallow
                )
            }
        }
    }
}
