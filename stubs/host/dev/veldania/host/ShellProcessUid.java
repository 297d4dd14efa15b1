package dev.veldania.host;

import android.os.Process;
import dev.veldania.split.bridge.SplitUserService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Part of the host: one JVM stands for both processes, and SplitUserService's code runs in the shell's, under its UID. */
@Implements(Process.class)
public class ShellProcessUid extends ShadowProcess {
    @Implementation
    protected static int myUid() {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            // Android's myUid gives the calling process's UID. Here any frame of SplitUserService,
            // or of a class nested in it, yields the shell's UID.
            if (frame.getClassName().startsWith(SplitUserService.class.getName())) return AndroidHost.SHELL_UID;
        }
        return ShadowProcess.myUid();
    }
}
