package dev.veldania.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue

private class VehicleAppFooter(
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
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(if (halfWidth) "home-half-footer" else "page-footer"),
        ) {
            Spacer(Modifier.height(if (shallow) 4.dp else 12.dp))
            VehicleStatusRibbon(
                state = connection.value,
                values = values.value,
                onClick = openConnection,
                compact = halfWidth,
            )
            Spacer(Modifier.height(if (shallow) 4.dp else 8.dp))
            Surface(
                shape = RoundedCornerShape(26.dp),
                color = Color(0xCFFFFFFF),
                content = @Composable {
                    FooterSurfaceContent(
                        isKt38Wide = wide,
                        halfWidth = halfWidth,
                        pages = pages,
                        page = page.value,
                        shallow = shallow,
                    ) { page.value = it }
                },
            )
        }
    }
}
