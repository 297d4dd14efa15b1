/*
 * Wraps Robolectric's package manager in a proxy whose checkUidPermission grants when any package
 * of the UID holds the permission and denies a UID without packages; other calls reach the wrapped
 * manager.
 */
package dev.veldania.host;

import android.app.ActivityThread;
import android.content.pm.PackageManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

/** Part of the host: the package manager as the shell process sees it, which answers for the grants of a UID. */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShellActivityThread extends ShadowActivityThread {
    @Implementation
    public static Object getPackageManager() {
        Object base = ShadowActivityThread.getPackageManager();
        Class<?> type = base.getClass().getInterfaces()[0];
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("checkUidPermission")) {
                PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
                String[] packages = pm.getPackagesForUid((Integer) args[1]);
                if (packages != null) for (String pkg : packages) {
                    if (pm.checkPermission((String) args[0], pkg) == PackageManager.PERMISSION_GRANTED) return PackageManager.PERMISSION_GRANTED;
                }
                return PackageManager.PERMISSION_DENIED;
            }
            try {
                return method.invoke(base, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        });
    }
}
