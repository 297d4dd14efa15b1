/*
 * Draws the bottom area of the app: a status ribbon above a rounded, translucent bar of page tabs.
 * VehicleAppStatusFooter stacks spacers, the ribbon and a surface that builds a VehicleAppFooter,
 * passing its halfWidth argument down so one flag sets the test tag, the ribbon's density and the
 * tab spacing. VehicleAppFooter writes the chosen tab title into the page state it was given,
 * which is how a tap changes the page.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue

/**
 * Tab row for the given page titles; wide and halfWidth only affect spacing, while shallow is
 * forwarded as narrowLabel to each item.
 */
class VehicleAppFooter(
    private val wide: Boolean,
    private val halfWidth: Boolean,
    private val pages: List<String>,
    private val page: MutableState<String>,
    private val shallow: Boolean
) {
    @Composable
    operator fun invoke() {
        // Roomy spacing applies only when wide and not halfWidth: 18.dp side padding and 12.dp
        // gaps; otherwise 4.dp and 2.dp.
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
            // Each title gets an equal weight share of the row, so three titles each take a third;
            // selection is plain string equality with page.value, so repeated titles would all
            // show as selected and an empty list leaves the row empty.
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

// The status ribbon above the navigation row.
internal class VehicleAppStatusFooter(
    private val shallow: Boolean,
    private val openConnection: () -> Unit,
    private val connection: State<VehicleDataManager.ConnectionState>,
    private val values: State<Map<String, VehicleValue>>,
    private val wide: Boolean,
    private val pages: List<String>,
    private val page: MutableState<String>,
) : @Composable (Boolean) -> Unit {
    @Composable
    override operator fun invoke(halfWidth: Boolean) {
        // The test tag tells the half-width home footer apart from the full page footer.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(if (halfWidth) "home-half-footer" else "page-footer"),
        ) {
            // Shallow layouts shrink both gaps to 4.dp, from 12.dp above the ribbon and 8.dp below
            // it.
            Spacer(Modifier.height(if (shallow) 4.dp else 12.dp))
            VehicleStatusRibbon(
                connection = connection.value,
                values = values.value,
                onConnection = openConnection,
                dense = halfWidth,
            )
            Spacer(Modifier.height(if (shallow) 4.dp else 8.dp))
            // The tab bar sits on white with alpha 0xCF in ARGB, so it is mostly opaque.
            Surface(
                shape = RoundedCornerShape(26.dp),
                color = Color(0xCFFFFFFF),
                content = @Composable {
                    VehicleAppFooter(
                        wide = wide,
                        halfWidth = halfWidth,
                        pages = pages,
                        page = page,
                        shallow = shallow,
                    )()
                },
            )
        }
    }
}
