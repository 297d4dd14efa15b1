/*
 * Builds a status Bundle for the RVC service and, on request, sends that service an open event.
 * run reads two int arrays from the car binder through VdbProtocol.get and sets ready only when
 * parked accepts both. For mode OPEN it refuses unless the RVC binder is alive and ready holds,
 * then calls openOriginal. When the RVC binder is alive it polls four event IDs. Mode INVENTORY
 * also adds a text report from inventory, which stats four device nodes and looks up two services.
 */
package dev.veldania.bridge

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants

object AvmAccess {
    const val COMPONENT = "com.desaysv.ivi.vds.rvc.service.RvcService"
    const val PACKAGE = "com.desaysv.ivi.vds.rvc"
    const val STATUS = 786833
    const val OPEN_EVENT = 786834
    const val FLOATING = 786835
    const val VIDEO = 786635
    const val REVERSE = 786633
    const val OPEN = 2
    const val STATUS_ONLY = 0
    const val INVENTORY = 1

    /**
     * Only an explicit IS_NULL=false yields a list. A missing reply, a missing IS_NULL key,
     * IS_NULL=true or an absent VALUE array all give null.
     */
    private fun raw(car: IBinder, module: Int, command: Int): List<Int>? =
        VdbProtocol.get(car, module, command)?.takeIf {
            it.containsKey("IS_NULL") && !it.getBoolean("IS_NULL")
        }?.getIntArray("VALUE")?.toList()

    /**
     * Uses exact list equality: speed must be [0, 0] and gear [1]. A null from raw, or an array of
     * another length, gives false, so unreadable data never counts as parked.
     */
    fun parked(speed: List<Int>?, gear: List<Int>?) =
        speed == listOf(0, 0) && gear == listOf(1)

    fun openOriginal(rvc: IBinder) {
        require(rvc.interfaceDescriptor == VdbProtocol.DESCRIPTOR) { "RVC descriptor mismatch" }
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(VdbProtocol.DESCRIPTOR)
            VdbProtocol.writeEvent(data, OPEN_EVENT, Bundle().apply { putInt("value", OPEN) })
            // Uses transaction code 2, where VdbProtocol.get uses 1. A false return from transact
            // becomes an IllegalStateException.
            check(rvc.transact(2, data, reply, 0)) { "RVC set transaction unsupported" }
            reply.readException()
        } finally { data.recycle(); reply.recycle() }
    }

    fun run(rvc: IBinder?, car: IBinder?, mode: Int) = Bundle().apply {
        // Mode 0 reports status only, 1 adds the inventory text, and 2 also sends the open event.
        require(mode in 0..2) { "Unsupported AVM request" }
        putInt("uid", Process.myUid())
        putLong("checkedAt", SystemClock.elapsedRealtime())
        val connected = rvc?.isBinderAlive == true
        putBoolean("connected", connected)
        var ready = false; var readyBasis = "CarInfo 未连接，无法确认驻车条件"
        // Any exception here, including a descriptor mismatch from require, only rewrites
        // readyBasis. ready then stays false, so an OPEN request fails at the check below.
        if (car?.isBinderAlive == true) try {
            require(car.interfaceDescriptor == VdbProtocol.DESCRIPTOR)
            val speed = raw(car, 327684, 119)
            val gear = raw(car, 327684, 26)
            ready = parked(speed, gear)
            readyBasis = if (ready) "本次读取：车速0 km/h、P挡" else
                "需有效的车速0 km/h与P挡；当前 speed=$speed，gear=$gear"
        } catch (e: Exception) { readyBasis = "驻车数据读取失败：${e.javaClass.simpleName}" }
        putBoolean("parked", ready)
        putString("parking", readyBasis)
        // The open event is sent before the status poll, so the polled statuses are read after the
        // request. A failed check throws out of run, and the caller gets an exception instead of a
        // bundle.
        if (mode == OPEN) {
            check(connected) { "RVC 服务未连接，未发送打开请求" }
            check(ready) { "$readyBasis；未发送打开请求" }
            openOriginal(rvc!!); putBoolean("sent", true)
        }
        if (connected) {
            require(rvc!!.interfaceDescriptor == VdbProtocol.DESCRIPTOR) { "Unexpected RVC descriptor" }
            // Each ID is read with a null command. A failure is stored as "error" in that ID's
            // sub-bundle and the loop goes on, for example STATUS lands under key "786833".
            listOf(STATUS, FLOATING, VIDEO, REVERSE).forEach {
                val item = Bundle()
                try {
                    val status = VdbProtocol.get(rvc, it, null)?.get("status")
                    if (status is Int) item.putInt("status", status)
                    else item.putString("error", "未返回有效 status")
                } catch (e: Exception) {
                    item.putString("error", "${e.javaClass.simpleName}: ${e.message.orEmpty().take(100)}")
                }
                putBundle(it.toString(), item)
            }
        }
        if (mode == INVENTORY) putString("inventory", inventory())
    }

    private fun inventory(): String = buildString {
        appendLine("后端 UID=${Process.myUid()}")
        appendLine("四路嵌入：尚无已验证取帧 ABI；此检查不打开摄像头")
        appendLine("OTA映射 input4→video55、input5→video56、input8→video57、input9→video58；方位待实车核对")
        listOf("/dev/video55", "/dev/video56", "/dev/video57", "/dev/video58").forEach { path ->
            append("$path: ")
            try {
                // Os.stat throws ErrnoException for a missing node, which the catch records with
                // its message cut to 100 characters.
                val st = Os.stat(path)
                append(if (OsConstants.S_ISCHR(st.st_mode)) "字符设备存在" else "存在但不是字符设备")
                append("，可读=${Os.access(path, OsConstants.R_OK)}")
                append("，可写=${Os.access(path, OsConstants.W_OK)}")
            } catch (e: Exception) {
                append("${e.javaClass.simpleName}: ${e.message.orEmpty().take(100)}")
            }
            appendLine()
        }
        appendLine("节点存在/权限位可访问≠已取得图像或允许并发采集")
        listOf("com.desaysv.ivi.vds.cabinlan.service.CabinLanService", "media.camera").forEach { name ->
            append("$name: ")
            try {
                // ServiceManager is hidden API, reached through reflection
                val m = Class.forName("android.os.ServiceManager")
                    .getMethod("checkService", String::class.java)
                // A null from checkService is reported the same way as a dead binder.
                val b = m.invoke(null, name) as? IBinder
                append(if (b?.isBinderAlive == true) "服务可见" else "服务未发现")
            } catch (e: Exception) { append(e.javaClass.simpleName) }
            appendLine()
        }
        append("Camera2 0/1/2 在本OTA配置为DMS/OMS/DVR，不作为全景输入打开。")
    }
}
