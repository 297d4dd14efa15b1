// The host's part of running the app under Robolectric, for the start and the tests: the services the app
// binds (its own VehicleReadService in a process of its own, the car's CarInfoService and RvcService), the
// packages of the head unit, decoding of the raw sounds, and the shell process that runs the split backend.
package dev.veldania.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import dev.veldania.bridge.AvmAccess
import dev.veldania.bridge.ISnapshotCallback
import dev.veldania.bridge.IVehicleBridge
import dev.veldania.bridge.VdbProtocol
import dev.veldania.bridge.VehicleReadService
import dev.veldania.bridge.VehicleReaderBinder
import dev.veldania.split.bridge.ISplitBridge
import dev.veldania.split.bridge.ISplitCallback
import dev.veldania.split.bridge.SplitUserService
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

object AndroidHost {
    val carInfoComponent = ComponentName(VdbProtocol.CAR_PACKAGE, VdbProtocol.CAR_COMPONENT)
    val rvcComponent = ComponentName(AvmAccess.PACKAGE, AvmAccess.COMPONENT)
    const val SHELL_UID = 2000

    /** Raw resource ids in the order MediaPlayer was given them. */
    val played: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())

    /** VehicleReadService's process: destroy() ends it, and the next bind finds a fresh one. */
    class ReaderProcess : IVehicleBridge.Stub() {
        @Volatile var reader = VehicleReaderBinder()
        override fun requestSnapshot(carInfo: IBinder?, cb: ISnapshotCallback?) = reader.requestSnapshot(carInfo, cb)
        override fun requestAvm(rvc: IBinder?, carInfo: IBinder?, mode: Int, cb: ISnapshotCallback?) = reader.requestAvm(rvc, carInfo, mode, cb)
        override fun destroy() {
            val ended = reader
            reader = VehicleReaderBinder()
            // the process's threads end with it
            listOf("executor", "avmExecutor", "pushExecutor").forEach { ReflectionHelpers.getField<java.util.concurrent.ExecutorService>(ended, it).shutdownNow() }
        }
    }

    /** `adb shell … app_process … AdbSplitMain`: the shell process serving SplitUserService, as AdbSplitMain wraps it. */
    class ShellProcess : ISplitBridge.Stub() {
        private val delegate = SplitUserService()
        @Volatile var ended = false
        override fun isBinderAlive() = !ended
        override fun execute(request: android.os.Bundle?, callback: ISplitCallback?) = delegate.execute(request, callback)
        override fun destroy() { ended = true }

        /** What AdbSplitMain does once started: offer the backend to the app's activation provider. */
        fun activate(app: Application): Boolean = app.contentResolver.call(
            Uri.parse("content://dev.veldania.adb.split"), "activate", null,
            Bundle().apply { putInt("protocol", 1); putBinder("backend", this@ShellProcess) },
        )?.getBoolean("accepted") == true
    }

    fun install(app: Application, car: CarInfoStandIn?, rvc: RvcStandIn?): ReaderProcess {
        val shadow = shadowOf(app)
        shadow.setUnbindServiceCallsOnServiceDisconnected(false)
        // Frames come with the clock, as on the head unit, rather than all at once (NativeCarView draws every frame).
        ShadowChoreographer.setPaused(true)
        // One JVM runs the app many times: Compose's UI dispatchers outlive the main looper's queue and frames of a
        // run before, so they start again with nothing scheduled, as in a new process.
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        }
        val reader = ReaderProcess()
        shadow.setComponentNameAndServiceForBindServiceForIntent(Intent(app, VehicleReadService::class.java), ComponentName(app, VehicleReadService::class.java), reader)
        car?.let { serve(app, carInfoComponent, it) } ?: shadow.declareComponentUnbindable(carInfoComponent)
        rvc?.let { serve(app, rvcComponent, it) } ?: shadow.declareComponentUnbindable(rvcComponent)
        // MediaPlayer decodes the app's raw WAV sounds: their length from the header.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val id = ReflectionHelpers.getField<String>(source, "dataSource").substringAfterLast('/').toIntOrNull()
                ?: return@setMediaInfoProvider null
            played += id
            val wav = app.resources.openRawResource(id).use { it.readBytes() }
            val word = { at: Int -> (0..3).sumOf { (wav[at + it].toInt() and 0xFF) shl (8 * it) } }
            ShadowMediaPlayer.MediaInfo((word(40) * 1000L / word(28)).toInt().coerceAtLeast(1), 0)
        }
        // The shell's package and its grants, which the split backend runs under.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.android.shell"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.shell"; uid = SHELL_UID }
            requestedPermissions = arrayOf("android.permission.MANAGE_ACTIVITY_STACKS", "android.permission.WRITE_SECURE_SETTINGS")
            requestedPermissionsFlags = IntArray(2) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        })
        pm.setPackagesForUid(SHELL_UID, "com.android.shell")
        return reader
    }

    fun serve(app: Application, component: ComponentName, binder: IBinder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)
    }

    /** The service's process ends: its binder dies and Android tells the connections bound to it. */
    fun kill(app: Application, component: ComponentName, binder: IVDBusStandIn) {
        binder.die()
        val shadow = Shadow.extract<ShadowInstrumentation>(ShadowInstrumentation.getInstrumentation())
        val bound = ReflectionHelpers.getField<Map<ServiceConnection, Any>>(shadow, "serviceConnectionDataForServiceConnection")
        val connections = synchronized(bound) { bound.filterValues { ReflectionHelpers.getField<ComponentName?>(it, "componentNameForBindService") == component }.keys }
            .filter { it in shadowOf(app).boundServiceConnections }
        Handler(Looper.getMainLooper()).post { connections.forEach { it.onServiceDisconnected(component) } }
    }

    /** Launcher apps of other packages, as the head unit has them installed. */
    fun installLauncherApp(app: Application, pkg: String, label: String) {
        val component = ComponentName(pkg, "$pkg.MainActivity")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component).apply { nonLocalizedLabel = label; exported = true }
        pm.addIntentFilterForActivity(component, android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
