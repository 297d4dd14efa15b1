/*
 * Root composable of the app. It collects the connection state, vehicle values and display info as
 * lifecycle-aware state, and keeps page, tab, dialog and clock text in remembered state. All of
 * this goes to VehicleAppSafeArea, whose result draws the content. A one-second loop refreshes the
 * time, the Chinese date and the lunar date. The background flows through
 * BackgroundSettingsController: the document picker gives it a URI, an effect decodes that image
 * off the main thread and reports success or failure back, and the loaded image is drawn over a
 * gradient. The about and connection dialogs sit above everything.
 */
package dev.veldania.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.veldania.data.VehicleDataManager
import dev.veldania.display.DisplayInfoTracker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun VehicleApp(
    manager: VehicleDataManager,
    tracker: DisplayInfoTracker,
    fullScreen: () -> Unit,
    splitContent: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    // These flows are collected only while the lifecycle is at least STARTED, so updates pause
    // while the app is in the background.
    val connection = manager.state.collectAsStateWithLifecycle()
    val values = manager.repository.values.collectAsStateWithLifecycle()
    val display = tracker.info.collectAsStateWithLifecycle()
    // Page and tab are held as their title strings, so the app opens on 车辆 with the 提醒 tab.
    val page = remember { mutableStateOf("车辆") }
    val drivingTab = remember { mutableStateOf("提醒") }
    val showConnection = remember { mutableStateOf(false) }
    val showAboutApp = remember { mutableStateOf(false) }
    val clock = remember { mutableStateOf("") }
    val calendar = remember { mutableStateOf("") }
    val lunarDate = remember { mutableStateOf("") }
    // Created once per composition and given the application context, so it does not hold on to
    // the activity.
    val background = remember { BackgroundSettingsController(context.applicationContext) }
    // A cancelled pick gives a null URI, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(background::acceptDocument) }
    // SideEffect runs after every successful composition, so launchPicker always calls the
    // launcher of the latest composition.
    SideEffect { background.launchPicker = { picker.launch(arrayOf("image/*")) } }

    // Keyed on Unit, this loop starts once and ends when VehicleApp leaves composition; the
    // cancellation takes effect at delay.
    LaunchedEffect(Unit) {
        while (true) {
            val now = Date()
            // The time follows the device locale, while the date always uses Chinese, for example
            // 3月5日 星期三.
            clock.value = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
            calendar.value = SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(now)
            lunarDate.value = LunarDate.format(now)
            delay(1_000)
        }
    }
    // The effect restarts whenever documentUri changes, which cancels any decode still running; a
    // null URI loads nothing.
    LaunchedEffect(background.documentUri) {
        val uri = background.documentUri ?: return@LaunchedEffect
        background.beginLoading()
        val bitmap = withContext(Dispatchers.IO) {
            // Decoding runs on the IO dispatcher. A failed open, a null stream or undecodable data
            // all end as null and so reach failed().
            runCatching { context.contentResolver.openInputStream(Uri.parse(uri))?.use(BitmapFactory::decodeStream) }.getOrNull()
        }
        if (bitmap != null) background.loaded(bitmap) else background.failed()
    }

    MaterialTheme {
        // PALE_BLUE gets a light blue gradient; every other preset fades from white to blue.
        val colors = if (background.preset == BackgroundPreset.PALE_BLUE) listOf(Color(0xFFE3EEF9), Color(0xFFC7DBF1)) else listOf(Color.White, Color(0xFFD9E7F6))
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(colors))) {
            // A loaded image covers the whole gradient and is cropped to fill the screen.
            background.image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // Arguments are positional; the trailing () invokes what VehicleAppSafeArea returns.
            VehicleAppSafeArea(
                LocalDensity.current.density, display, { showConnection.value = true }, showConnection, splitContent, drivingTab, page,
                showAboutApp, values, clock, calendar, lunarDate, connection, manager, fullScreen, background,
            )()
        }
        if (showAboutApp.value) AboutDialog { showAboutApp.value = false }
        if (showConnection.value) {
            // The state is read at composition, so the open dialog follows every new phase.
            val state = connection.value
            AlertDialog(
                onDismissRequest = { showConnection.value = false },
                confirmButton = { VehicleAppConnectionButton(showConnection)() },
                dismissButton = { TextButton(VehicleAppReconnect(manager)) { Text("重新连接") } },
                title = { Text("VDBUS 连接：${state.phase}") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        ConnectionDetails(state)
                    }
                },
            )
        }
    }
}
