// Stand-in for the Filament renderer (com.google.android.filament), which the registry does not serve:
// only the members that NativeCarView calls. It keeps the settings it is given and draws nothing.
package com.google.android.filament

class Texture

class IndirectLight {
    class Builder {
        private var reflections: Texture? = null
        fun reflections(texture: Texture) = apply { reflections = texture }
        /**
         * Ignores the value, whereas Filament's builder records the intensity.
         */
        fun intensity(value: Float) = this
        fun irradiance(bands: Int, sh: FloatArray) = apply { require(sh.size >= bands * bands * 3) { "irradiance" } }
        fun build(engine: Engine) = IndirectLight()
    }
}

class Renderer {
    class ClearOptions {
        var clear = false
        var clearColor = FloatArray(4)
    }
    var clearOptions = ClearOptions()
        private set
    fun setClearOptions(options: ClearOptions) { clearOptions = options }
}

class View {
    enum class BlendMode { OPAQUE, TRANSLUCENT }
    class MultiSampleAntiAliasingOptions { var enabled = false; var sampleCount = 1 }
    class AmbientOcclusionOptions { var enabled = false }
    class BloomOptions { var enabled = false; var strength = 0.1f }
    var blendMode = BlendMode.OPAQUE
    fun setMultiSampleAntiAliasingOptions(options: MultiSampleAntiAliasingOptions) = Unit
    fun setAmbientOcclusionOptions(options: AmbientOcclusionOptions) = Unit
    fun setBloomOptions(options: BloomOptions) = Unit
}

class Scene { var indirectLight: IndirectLight? = null }

class LightManager {
    fun getInstance(entity: Int) = entity
    fun setIntensity(instance: Int, intensity: Float) = Unit
    fun setDirection(instance: Int, x: Float, y: Float, z: Float) = Unit
}

class Engine {
    val lightManager = LightManager()
    /**
     * Frees nothing, unlike Filament, where the engine releases the light.
     */
    fun destroyIndirectLight(light: IndirectLight) = Unit
    fun destroyTexture(texture: Texture) = Unit
}
