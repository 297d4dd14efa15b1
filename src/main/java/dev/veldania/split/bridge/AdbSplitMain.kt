/*
 * Runs as a shell-UID process that hands a caller-checked ISplitBridge binder to the owner-user
 * app. It starts a system ActivityThread and resolves the package's UID through IPackageManager.
 * It then acquires the app's "<pkg>.adb.split" provider as an external client and calls its
 * "activate" method with the binder. If the app accepts, the process stays in the main looper
 * until the app's process dies or destroy is called. Once acquired, the provider reference is
 * released whether activation succeeds, is refused or throws.
 */
package dev.veldania.split.bridge

import android.content.pm.ProviderInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Process
import kotlin.system.exitProcess

object AdbSplitMain {
    @JvmStatic
    fun main(args: Array<String>) {
        check(Process.myUid() == 2000) { "Start this backend using adb shell (UID 2000)" }
        val owner = 0
        require(args.singleOrNull() == "dev.veldania") { "Expected dev.veldania" }
        // Prepared before systemMain so that the later Looper.loop has a main looper to run.
        Looper.prepareMainLooper()
        Class.forName("android.app.ActivityThread").getMethod("systemMain").invoke(null)
        val pkg = args.single()
        val pm = Class.forName("android.app.AppGlobals").getMethod("getPackageManager").invoke(null)
        val pmType = Class.forName("android.content.pm.IPackageManager")
        // Passes owner (0) both as the flags and as the user id.
        val uid = pmType.getMethod("getPackageUid", String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(pm, pkg, owner, owner) as Int
        // A missing package yields a UID below FIRST_APPLICATION_UID, such as -1, and is rejected
        // here.
        require(uid >= Process.FIRST_APPLICATION_UID) { "Owner-user application is not installed" }
        val delegate = SplitUserService()
        val backend = object : ISplitBridge.Stub() {
            override fun execute(request: Bundle, callback: ISplitCallback) {
                verifyCaller()
                delegate.execute(request, callback)
            }
            override fun destroy() {
                verifyCaller()
                exitProcess(0)
            }
            // Every remote call is refused unless it comes from the UID resolved above, so other
            // processes that obtain the binder cannot use it.
            private fun verifyCaller() {
                if (Binder.getCallingUid() != uid) {
                    throw SecurityException("Only the installed A8L app may use this backend")
                }
            }
        }
        val authority = "$pkg.adb.split"
        val am = Class.forName("android.app.ActivityManager").getMethod("getService").invoke(null)
        val amType = Class.forName("android.app.IActivityManager")
        // This token identifies the external client, and removeProvider must pass the same token
        // to release the reference.
        val token = Binder()
        val holder = amType.getMethod("getContentProviderExternal", String::class.java, Int::class.javaPrimitiveType, IBinder::class.java, String::class.java)
            .invoke(am, authority, owner, token, "A8L ADB split") ?: error("Activation provider unavailable")
        var active = false
        try {
            val info = holder.javaClass.getField("info").get(holder) as ProviderInfo
            // Refuses to give the binder to a provider that does not belong to the verified
            // package and UID.
            check(info.packageName == pkg && info.applicationInfo.uid == uid) { "Unexpected activation provider owner" }
            val provider = holder.javaClass.getField("provider").get(holder)
            val providerType = Class.forName("android.content.IContentProvider")
            val appBinder = providerType.getMethod("asBinder").invoke(provider) as IBinder
            val call = providerType.getMethod("call", String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Bundle::class.java)
            // Sends "activate" with protocol 1 and the backend binder; the Bundle the provider
            // returns decides whether this process stays alive.
            val response = call.invoke(
                provider,
                "com.android.shell",
                null,
                authority,
                "activate",
                null,
                Bundle().apply {
                    putInt("protocol", 1)
                    putBinder("backend", backend)
                },
            ) as Bundle
            // On refusal main returns; finally still releases the provider and skips the loop
            // because active is false.
            if (!response.getBoolean("accepted")) {
                println("ADB split backend already active")
                return
            }
            // Ties this process's lifetime to the app's, so the backend exits when its client
            // dies.
            appBinder.linkToDeath({ exitProcess(0) }, 0)
            println("ADB split active: backend UID=${Process.myUid()}, owner UID=$uid")
            active = true
        } finally {
            removeProvider(am, amType, authority, token, owner)
            // The provider is released before looping because Looper.loop blocks for the rest of
            // the process; the app keeps only the backend binder.
            if (active) Looper.loop()
        }
    }

    // Releases the external provider reference; failures are ignored.
    private fun removeProvider(am: Any, amType: Class<*>, authority: String, token: Binder, owner: Int) {
        runCatching {
            amType.getMethod("removeContentProviderExternalAsUser", String::class.java, IBinder::class.java, Int::class.javaPrimitiveType)
                .invoke(am, authority, token, owner)
        }
    }
}
