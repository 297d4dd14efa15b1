/*
 * Holds an adb command that finds the package's user-0 APK and, when one is found, starts
 * AdbSplitMain detached through app_process, logging to a temp file.
 */
package dev.veldania.split.bridge

object AdbSplitCommand {
    val command =
        "adb -s DEVICE_SERIAL shell 'apk=\$(pm path --user 0 dev.veldania | head -n 1 | cut -d: -f2); " +
            "if [ -n \"\$apk\" ]; then " +
            "CLASSPATH=\"\$apk\" nohup app_process /system/bin dev.veldania.split.bridge.AdbSplitMain dev.veldania " +
            ">/data/local/tmp/veldania-split.log 2>&1 </dev/null & " +
            "fi'"
}
