/*
 * A composable text button that hides the connection view when tapped, by setting the shared
 * showConnection state to false, and shows ConnectionDialogDismissLabel as its label.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VehicleAppConnectionButton(
    private val showConnection: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        TextButton(
            onClick = {
                showConnection.value = false
            },
            modifier = Modifier.heightIn(min = 48.dp),
            content = { ConnectionDialogDismissLabel() },
        )
    }
}
