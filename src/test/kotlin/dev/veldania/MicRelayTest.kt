/*
 * Drives the cabin microphone relay through the UI under Robolectric. The shadowed AudioRecord
 * feeds it a fixed tone, and the shadowed AudioTrack captures what reaches the speakers. The first
 * test grants RECORD_AUDIO, halves the gain with the slider, checks the relay's state and the
 * 16-bit output, then stops it. The second answers the permission request with a denial. The relay
 * reads in real time, so real Thread.sleep waits let it work before screen.advance lets the UI
 * pick up its state.
 */
package dev.veldania

import android.Manifest
import android.content.pm.PackageManager
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class MicRelayTest : AppTest() {
    /**
     * A getter rather than a stored value, so each assertion reads the relay's current state
     * instead of the one seen at construction.
     */
    private val mic get() = app.drivingFeatures.mic.state.value

    @Test
    fun relaysTheMicrophoneWithTheGainUntilStopped() {
        // the cabin microphone hears a steady tone at half of full scale, 10 ms a read
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(10)
                    // Even indices get +16384 and odd ones -16384, so every sample has half of the
                    // 32768 full scale and the measured peak should be 0.5.
                    for (i in offset until offset + size) data[i] = if (i % 2 == 0) 16384 else -16384
                    return size
                }
            }
        }
        val speakers = ByteArrayOutputStream()
        // The listener can run while the test thread copies the buffer, so both sides lock on
        // speakers.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(speakers) { speakers.write(data) } }
        // Granted before launch, so pressing 开始 starts the relay instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        screen.click("车内传声")
        // Half gain: the 16384 input should leave the speakers as 8192.
        screen.slide(0.5f)
        screen.click("开始")
        Thread.sleep(300)
        screen.advance(100)
        assertTrue(mic.busy)
        assertTrue(mic.frames >= 480)
        assertEquals(0.5f, mic.peak, 0.001f)
        val out = synchronized(speakers) { speakers.toByteArray() }
        // Little-endian 16-bit: the low byte is masked to 0..255, and the high byte keeps its sign
        // when shifted; 8192 arrives as 0x00, 0x20.
        val sample = (out[0].toInt() and 0xFF) or (out[1].toInt() shl 8)
        assertEquals(8192, sample)
        assertEquals(sample, (out[2].toInt() and 0xFF) or (out[3].toInt() shl 8)) // both channels
        assertTrue(screen.shows("输入峰值 50%"))
        screen.click("停止")
        // Taken right after stopping; the count must not grow during the 100 ms wait that follows.
        val frames = mic.frames
        Thread.sleep(100)
        assertFalse(mic.busy)
        assertEquals(frames, mic.frames)
        assertEquals("已停止", mic.detail)
    }

    @Test
    fun aDeniedPermissionLeavesItStoppedWithTheReason() {
        launch()
        screen.click("车内传声")
        screen.click("开始")
        val request = shadowOf(activity.get()).lastRequestedPermission
        // Answers the app's own request with its request code, denying the permission.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.advance(100)
        assertFalse(mic.busy)
        assertTrue(screen.shows("未获得麦克风权限，传声未启动"))
    }
}
