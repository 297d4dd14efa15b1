/*
 * Shows a GLB car model in a transparent TextureView, loaded from the app assets with Filament's
 * ModelViewer when the view is attached to a window. The model is lit by a KTX environment and the
 * viewer's directional light, and it orbits under touch. After setup, a Choreographer loop renders
 * at most about 30 frames per second. On each frame it eases every door's animation toward the
 * open or closed state set in doors. Any load or render exception stops the loop and posts failure
 * to the UI thread, and detaching destroys the lighting resources.
 */
package dev.veldania.ui

import android.content.Context
import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import com.google.android.filament.IndirectLight
import com.google.android.filament.Renderer
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.Manipulator
import com.google.android.filament.utils.ModelViewer
import com.google.android.filament.utils.Utils
import java.nio.Buffer
import java.nio.ByteBuffer

/** Renders the bundled car model natively with Filament. */
internal class NativeCarView(context: Context, private val failure: () -> Unit) :
    TextureView(context), Choreographer.FrameCallback {
    /**
     * Stays null until setup succeeds and again after detach, and doFrame skips rendering while it
     * is null.
     */
    private var viewer: ModelViewer? = null
    private var reflection: Texture? = null
    private var light: IndirectLight? = null
    /**
     * Gates the frame loop: doFrame reposts itself only while this is true, and both a render
     * failure and detach clear it.
     */
    private var attached = false
    /**
     * When false, frames are still scheduled but nothing animates or renders, and lastFrame stays
     * frozen.
     */
    var active = true
    private var lastFrame = 0L
    /**
     * Only a true value opens a door; false, null or an absent key drives it closed.
     */
    var doors: Map<String, Boolean?> = emptyMap()
    /**
     * Per-door position from 0 (closed) to 1 (open), taken as 0 when absent.
     */
    private val progress = mutableMapOf<String, Float>()
    private val animationIndices = mutableMapOf<String, Int>()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); try {
            Utils.init(); ModelViewer(
                this, manipulator = Manipulator.Builder().targetPosition(0f, 0f, 0f)
                    .orbitHomePosition(-2.8f, 1.2f, 3.2f).build(Manipulator.Mode.ORBIT)
            ).also { model ->
                viewer = model
                // Filament reads native memory, so the bytes go into a direct buffer, and flip
                // makes the whole array readable.
                val bytes = context.assets.open("car3d/fulwin_a8l_black.glb").use { it.readBytes() }
                val buffer = ByteBuffer.allocateDirect(bytes.size).apply { put(bytes); flip() }
                // A rejected asset throws here, which lands in the catch and posts failure.
                model.loadModelGlb(buffer); checkNotNull(model.asset) { "GLB rejected" }
                // A non-opaque view, translucent blending and a zero-alpha clear colour let
                // whatever is behind the view show through.
                model.transformToUnitCube(Float3(0f, 0f, 0f)); isOpaque = false
                model.view.blendMode = View.BlendMode.TRANSLUCENT
                model.setCameraFocalLength(45f)
                model.renderer.setClearOptions(
                    Renderer.ClearOptions().apply {
                        clear = true; clearColor = floatArrayOf(0f, 0f, 0f, 0f)
                    }
                )
                // Image-based lighting from a KTX environment.
                val ibl = context.assets.open("car3d/car3d_ibl.ktx").use { it.readBytes() }
                val iblBuffer = ByteBuffer.allocateDirect(ibl.size).apply { put(ibl); flip() }
                reflection = KTX1Loader.createTexture(model.engine, iblBuffer)
                (iblBuffer as Buffer).rewind()
                val sh = KTX1Loader.getSphericalHarmonics(iblBuffer)
                // Uses three bands of spherical harmonics when the file has them, otherwise one
                // flat grey band.
                light = IndirectLight.Builder().reflections(reflection!!).intensity(60_000f).apply {
                    if (sh != null) irradiance(3, sh)
                    else irradiance(1, floatArrayOf(.8f, .8f, .8f))
                }.build(model.engine)
                model.view.setMultiSampleAntiAliasingOptions(
                    View.MultiSampleAntiAliasingOptions().apply { enabled = true; sampleCount = 4 })
                model.view.setAmbientOcclusionOptions(
                    View.AmbientOcclusionOptions().apply { enabled = true })
                model.view.setBloomOptions(View.BloomOptions().apply {
                    enabled = true; strength = .08f
                })
                model.engine.lightManager.setIntensity(
                    model.engine.lightManager.getInstance(model.light), 75_000f
                )
                model.scene.indirectLight = light
                model.engine.lightManager.setDirection(
                    model.engine.lightManager.getInstance(model.light), .6f, -.8f, -1f
                )
                val a = model.animator; if (a != null) for (i in 0 until a.animationCount) {
                    animationIndices[a.getAnimationName(i)] = i
                }
                // Returning true consumes every touch so the manipulator alone handles orbiting.
                setOnTouchListener { _, e -> model.onTouchEvent(e); true }; attached = true
                Choreographer.getInstance().postFrameCallback(this)
            }
        } catch (e: Exception) { Log.e("NativeCarModel", "Cannot load local model", e); post { failure() } }
    }

    override fun doFrame(frameTimeNanos: Long) {
        // The callback is reposted before the throttle checks so that skipped frames keep the loop
        // alive.
        if (!attached) return; Choreographer.getInstance().postFrameCallback(this)
        // A 33 ms minimum gap caps the loop at about 30 frames per second.
        if (!active || frameTimeNanos - lastFrame < 33_000_000) return
        // The first frame gets dt 0, and long pauses are capped at 0.1 s so doors do not jump.
        val dt = if (lastFrame == 0L) 0f else ((frameTimeNanos - lastFrame) / 1e9f).coerceAtMost(.1f)
        lastFrame = frameTimeNanos
        val model = viewer ?: return
        try {
            val a = model.animator
            if (a != null) {
                doorAnimations.forEach { (door, name) ->
                    val index = animationIndices[name] ?: return@forEach
                    val target = if (doors[door] == true) 1f else 0f
                    val old = progress[door] ?: 0f
                    // Doors move at 1.5 units per second, for example 0.2 → 0.275 with dt 0.05, so
                    // a full swing takes about 0.67 s.
                    val next = if (target > old) (old + dt * 1.5f).coerceAtMost(target)
                    else (old - dt * 1.5f).coerceAtLeast(target)
                    progress[door] = next
                    a.applyAnimation(index, carAnimationTime(next, a.getAnimationDuration(index)))
                }
                // Bone matrices are updated once, after every door animation has been applied.
                a.updateBoneMatrices()
            }
            model.render(frameTimeNanos)
        } catch (e: Exception) {
            // Clearing attached stops the loop before failure is reported.
            attached = false; Log.e("NativeCarModel", "Rendering failed", e)
            post { failure() }
        }
    }

    override fun onDetachedFromWindow() {
        attached = false
        // The callback is removed before the lighting is destroyed, and the scene drops its
        // reference to the indirect light before that light is destroyed.
        Choreographer.getInstance().removeFrameCallback(this)
        viewer?.let { m ->
            light?.let { m.scene.indirectLight = null; m.engine.destroyIndirectLight(it) }
            reflection?.let(m.engine::destroyTexture)
        }
        reflection = null; light = null; super.onDetachedFromWindow()
        viewer = null
    }
}
