// Stand-in for com.google.android.filament.utils (see Filament.kt): the model viewer accepts a
// glTF binary by its header, has no animations and renders nothing.
package com.google.android.filament.utils

import android.view.MotionEvent
import android.view.TextureView
import com.google.android.filament.Engine
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.View
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Utils { fun init() = Unit }

data class Float3(val x: Float, val y: Float, val z: Float)

class Manipulator private constructor() {
    enum class Mode { ORBIT, MAP, FREE_FLIGHT }
    class Builder {
        fun targetPosition(x: Float, y: Float, z: Float) = this
        fun orbitHomePosition(x: Float, y: Float, z: Float) = this
        fun build(mode: Mode) = Manipulator()
    }
}

object KTX1Loader {
    fun createTexture(engine: Engine, buffer: Buffer): Texture {
        require(header(buffer) == 0x58544BAB.toInt()) { "not a KTX1 container" }
        return Texture()
    }
    /**
     * Always null here, whereas Filament's loader returns the harmonics stored in the KTX file.
     */
    fun getSphericalHarmonics(buffer: Buffer): FloatArray? = null
}

class Animator {
    /**
     * Always zero here, whereas Filament's animator reports the loaded model's animations.
     */
    val animationCount = 0
    fun getAnimationName(index: Int): String = throw IndexOutOfBoundsException("$index")
    fun getAnimationDuration(index: Int): Float = throw IndexOutOfBoundsException("$index")
    fun applyAnimation(index: Int, time: Float): Unit = throw IndexOutOfBoundsException("$index")
    fun updateBoneMatrices() = Unit
}

class FilamentAsset(val animator: Animator)

class ModelViewer(val textureView: TextureView, val manipulator: Manipulator? = null) {
    val engine = Engine()
    val view = View()
    val scene = Scene()
    val renderer = Renderer()
    val light = 1
    var asset: FilamentAsset? = null
        private set
    val animator: Animator? get() = asset?.animator
    fun loadModelGlb(buffer: Buffer) {
        asset = if (header(buffer) == 0x46546C67) FilamentAsset(Animator()) else null
    }
    fun transformToUnitCube(center: Float3) = Unit
    fun setCameraFocalLength(focalLength: Float) = Unit
    fun onTouchEvent(event: MotionEvent) = Unit
    fun render(frameTimeNanos: Long) = Unit
}

private fun header(buffer: Buffer): Int? =
    (buffer as ByteBuffer).takeIf { it.remaining() >= 4 }?.duplicate()?.order(ByteOrder.LITTLE_ENDIAN)?.int
