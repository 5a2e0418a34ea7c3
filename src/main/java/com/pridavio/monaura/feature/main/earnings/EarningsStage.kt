/*
 * Renders a tabletop of banknotes and coins with OpenGL ES 2.0 and animates them as the set of
 * pieces changes. The view is also its own renderer: update on the UI thread stamps a revision and
 * queues work onto the GL thread, where pieces are matched to existing bodies by key, new bodies
 * are placed, and either an animated exchange is started or EarningsPhysics reconciles the bodies.
 * onDrawFrame uploads any queued bitmaps, steps EarningsPhysics, draws the table, bodies, shadows,
 * exchange bodies and glints, and reports each frame through onFrame. Callbacks other than onFrame
 * are posted back to the UI thread and suppressed once close has run.
 */
package com.pridavio.monaura.feature.main.earnings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.SystemClock
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.concurrent.atomic.AtomicLong
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.tan
import org.json.JSONObject

/**
 * Only the GL thread touches the mesh, texture, bounds, body and exchange state: update reaches it
 * through queueEvent, and the renderer callbacks run there too.
 */
internal class EarningsStage(context: Context) : GLSurfaceView(context), GLSurfaceView.Renderer {
    /**
     * GPU-side meshes keyed by their full manifest name, such as a "Front", "Back" or "Edge"
     * variant; they are rebuilt in onSurfaceCreated.
     */
    private val meshes = mutableMapOf<String, Mesh>()
    /**
     * Maps artwork keys (piece keys, "back-…" keys and "stone") to GL texture ids. It is cleared
     * on context creation because the ids die with the context.
     */
    private val textures = mutableMapOf<String, Int>()
    /**
     * Collision bounds keyed by base mesh name; the Front, Back and Edge parts of one mesh are
     * merged into a single box.
     */
    private val bounds = mutableMapOf<String, EarningsBounds>()

    private var program = 0
    private var widthPixels = 1
    private var heightPixels = 1
    private var ready = false

    private var items: List<EarningsBody> = emptyList()
    private var exchange: EarningsExchange? = null
    /**
     * Bumped by every update call; a queued update runs only while its stamp is still the latest,
     * so stale plans and their retries drop out.
     */
    private val revision = AtomicLong()
    /**
     * Revision of the last plan actually applied; it is passed to onFrame so callers can tell
     * which update a frame reflects.
     */
    private var appliedRevision = 0L
    /**
     * Count of coins placed so far, used as the index for EarningsCoinMotion.landing so that
     * successive coins get successive landing spots.
     */
    private var coinPlacement = 0
    private var depthBits = 16
    private var exchangeSoundPlayed = false
    private var exchangeCount = 0
    /**
     * True until the first non-empty plan has been applied; while set, new bodies start settled
     * and no exchange is started.
     */
    private var first = true
    private var mode = 0
    private var soundEnabled = true
    /**
     * Time of the last drop sound; sounds closer than 110 ms to it are skipped.
     */
    private var lastSound = 0L
    private var previousFrameTime = 0L
    /**
     * Poses from the latest drawn frame; an exchange starts from these positions, so it cannot
     * begin before every departing body has been drawn once.
     */
    private var lastPoses: List<EarningsPose> = emptyList()
    private var receivedPlan = false
    private var announcedReady = false
    private var nextBodyId = 0L
    /**
     * Bitmaps waiting to be uploaded on the next frame; they are filled from update events and
     * after context recreation.
     */
    private val pendingArt = mutableMapOf<String, Bitmap>()
    /**
     * Every bitmap uploaded so far, kept so that it can be uploaded again after the GL context is
     * recreated.
     */
    private val savedArtwork = mutableMapOf<String, Bitmap>()
    @Volatile private var closed = false
    /**
     * Set on the calling thread so a rebuild is not lost when its own queued event is skipped as
     * stale; the next event that runs performs it.
     */
    @Volatile private var rebuildRequested = false

    /**
     * Called on the GL thread, not posted, with the frame, the depth-buffer bit count and the
     * applied revision.
     */
    var onFrame: ((EarningsFrame, Int, Long) -> Unit)? = null
    var onReady: (() -> Unit)? = null
    /**
     * The argument is true for coin sounds and false for note sounds.
     */
    var onDrop: ((Boolean) -> Unit)? = null
    var onFailure: (() -> Unit)? = null

    init {
        setEGLContextClientVersion(2)
        setEGLConfigChooser(EarningsDepthConfig())
        preserveEGLContextOnPause = true
        setRenderer(this)
        // Frames are drawn only on requestRender; onDrawFrame asks for the next frame itself while
        // anything is still moving.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    /**
     * Entry point from the UI thread. Each call supersedes every earlier pending call, including
     * their delayed retries.
     */
    fun update(
        pieces: List<EarningsPiece>, art: Map<String, Bitmap>, mode: Int, sound: Boolean,
        rebuild: Boolean,
    ) {
        // Set before the revision bump, so a queued event that is already running still sees the
        // flag.
        if (rebuild) rebuildRequested = true
        val version = revision.incrementAndGet()
        enqueueUpdate(pieces, art, mode, sound, rebuild, version)
    }

    /**
     * Applies a plan on the GL thread. The retries are posted to the view's handler with the same
     * version; they give up as soon as a newer update raises the revision.
     */
    private fun enqueueUpdate(
        pieces: List<EarningsPiece>, art: Map<String, Bitmap>, mode: Int, sound: Boolean,
        rebuild: Boolean, version: Long
    ) {
        if (closed) return
        queueEvent {
            if (closed || revision.get() != version) return@queueEvent
            try {
                this.mode = mode
                soundEnabled = sound
                val assets = context.assets
                // Artwork is queued only for keys that have no texture yet, so a repeated key
                // keeps its first upload.
                art.forEach { (key, bitmap) -> if (key !in textures) pendingArt[key] = bitmap }
                // Load the back artwork of each note; a missing asset is skipped.
                pieces.filter { !it.coin }.forEach {
                    val key = "back-${it.denomination.value}"
                    // A missing or unreadable asset throws inside runCatching, and the note then
                    // falls back to its front texture when drawn.
                    if (key !in textures) runCatching {
                        assets.open("earnings/$key.png").use { input ->
                            pendingArt[key] = BitmapFactory.decodeStream(input)
                        }
                    }
                }
                // A rebuild drops every body and the running exchange, so the plan below recreates
                // all pieces as new.
                if (rebuild || rebuildRequested) {
                    rebuildRequested = false
                    items = emptyList()
                    first = true
                    coinPlacement = 0
                    exchange = null
                    lastPoses = emptyList()
                }
                // In mode 2 a running exchange is completed at once, and its incoming bodies join
                // items before the matching below.
                if (mode == 2) finishExchange()
                // Retry shortly while an exchange is still running.
                if (exchange != null) {
                    postDelayed({ enqueueUpdate(pieces, art, mode, sound, false, version) }, 100L)
                    return@queueEvent
                }

                // nextItems starts as a copy of the current bodies. Each body that matches a piece
                // is moved out, so what is left are the bodies that are leaving.
                val nextItems = items.toMutableList()
                val targetItems = mutableListOf<EarningsBody>()
                val now = SystemClock.uptimeMillis()
                var nextCoin = coinPlacement

                pieces.forEachIndexed { index, piece ->
                    val existing = nextItems.indexOfFirst { it.key == piece.key }
                    if (existing >= 0) {
                        targetItems.add(nextItems.removeAt(existing))
                    } else {
                        // A POSITIONS slot is chosen by piece index and wraps after 12 entries;
                        // its values give x, z and yaw for notes.
                        val base = POSITIONS[index % POSITIONS.size]
                        val landing = EarningsCoinMotion.landing(nextCoin)
                        if (piece.coin) nextCoin++
                        // Coins added after the first plan use their landing spot.
                        val useLanding = piece.coin && !first && mode == 0
                        // A coin at index 4 without a landing spot gets x = (0.11 + 1 × 0.018) ×
                        // 0.75 = 0.096; the note at index 0 gets -0.09 × 0.75 = -0.0675.
                        val x = if (useLanding) landing.first else (if (piece.coin) 0.11f + (index % 3) * 0.018f else base[0]) * 0.75f
                        // Coin at index 4: (0.13 + 0.025 - 0.19) × 0.65 + 0.13 = 0.10725. Note at
                        // index 0: -0.31 × 0.78 - 0.035 = -0.2768.
                        val z = if (useLanding) landing.second else if (piece.coin) {
                            (0.13f + (index % 3) * 0.025f - 0.19f) * 0.65f + 0.13f
                        } else base[1] * 0.78f - 0.035f
                        val mesh = if (piece.coin) {
                            // A coin whose value parses to BigDecimal 0.5 uses the "coin50" mesh.
                            // BigDecimal equality also compares scale, so only a value written as
                            // "0.5" matches.
                            if (piece.denomination.value.toBigDecimal() == BigDecimal("0.5")) "coin50" else "coin"
                        } else when {
                            piece.denomination.value == "100" -> "note100"
                            // The string "100" is tested first, so note100 wins over noteLarge.
                            // Any other value of 50 or more is large, and below 50 is small.
                            piece.denomination.value.toDouble() >= 50 -> "noteLarge"
                            else -> "noteSmall"
                        }
                        val edition = art[piece.key]
                        // The note's depth is scaled by the artwork's height-to-width ratio
                        // doubled; for example 300×600 gives 1.0, 200×600 gives about 0.67, and no
                        // artwork gives 1.
                        val editionAspect = edition?.let { it.height * 2f / it.width } ?: 1f
                        val depthScale = if (piece.coin) 1f else editionAspect
                        // Coins fan their yaw over seven steps: index 0 gives -0.27 rad, index 3
                        // gives 0 and index 6 gives 0.27.
                        val orientation = if (piece.coin) (index % 7 - 3) * 0.09f else base[2]
                        targetItems.add(
                            EarningsBody(
                                id = ++nextBodyId, key = piece.key, mesh = mesh, x = x, z = z,
                                yaw = orientation,
                                born = if (first || mode == 2) 0L else -1L,
                                coin = piece.coin, depthScale = depthScale, minor = piece.minor,
                            )
                        )
                    }
                }

                // New bodies have fresh ids, so this keeps only the bodies created in this pass.
                val incoming = targetItems.filter { incoming -> items.none { it.id == incoming.id } }
                val desiredTotal = pieces.fold(0L) { acc, piece -> acc + piece.minor }
                val currentTotal = items.fold(0L) { acc, body -> acc + body.minor }
                // An exchange starts only when the total value does not drop, at least one body
                // leaves and at least one arrives. For example, a 500-minor note replaced by two
                // 250 coins qualifies, but a plan that only removes pieces does not.
                val shouldExchange = !first && mode != 2 && desiredTotal >= currentTotal &&
                    nextItems.isNotEmpty() && incoming.isNotEmpty()
                if (shouldExchange) {
                    // Wait until every body has settled before starting an exchange.
                    val hasCurrentMotion = items.any { body ->
                        if (!EarningsPhysics.airborne(body, now, mode)) {
                            if (nextItems.contains(body) && body.born > 0L &&
                                now - body.born < EarningsPhysics.duration(body.coin, mode) * 1000 + 300) return@any true
                            return@any nextItems.contains(body) && body.exchangeReleasedAt > 0L &&
                                now - body.exchangeReleasedAt < 550L
                        }
                        true
                    }
                    if (hasCurrentMotion) {
                        postDelayed({ enqueueUpdate(pieces, art, mode, sound, false, version) }, 100L)
                        return@queueEvent
                    }
                    val departing = lastPoses.filter { nextItems.contains(it.body) }
                    // Every leaving body needs a pose from the last drawn frame; until one exists,
                    // the plan waits.
                    if (departing.size != nextItems.size) {
                        postDelayed({ enqueueUpdate(pieces, art, mode, sound, false, version) }, 100L)
                        return@queueEvent
                    }
                    val resting = items.filterNot { nextItems.contains(it) }
                    // Spawn just above the highest resting body.
                    val spawnY = (lastPoses.filter { resting.contains(it.body) }
                        .maxOfOrNull { it.contact.top } ?: 0f) + 0.008f
                    exchange = EarningsExchange(
                        departing, incoming, now, spawnY, mode == 1
                    )
                    exchangeSoundPlayed = false
                    // While the exchange runs, departing and incoming bodies live only in the
                    // exchange, and finishExchange adds the incoming ones back.
                    items = resting
                } else {
                    // Without an exchange, EarningsPhysics.reconcile merges the target bodies with
                    // the current ones.
                    items = EarningsPhysics.reconcile(items, targetItems, now)
                }

                coinPlacement = nextCoin
                appliedRevision = version
                receivedPlan = true
                // An empty plan leaves first set, so the next non-empty plan still places its
                // bodies settled.
                if (pieces.isNotEmpty()) first = false
                requestRender()
            } catch (_: Exception) {
                reportFailure()
            }
        }
        // Wakes the GL thread so the queued event runs even while nothing is animating.
        requestRender()
    }

    /**
     * Runs at start and whenever the EGL context is recreated. Any failure leaves ready false, so
     * nothing is drawn until a later recreation succeeds.
     */
    override fun onSurfaceCreated(unused: GL10?, config: EGLConfig?) {
        try {
            ready = false
            announcedReady = false
            textures.clear()
            meshes.clear()
            bounds.clear()
            previousFrameTime = 0L
            // Texture ids are lost with the context; upload the retained artwork again.
            pendingArt.putAll(savedArtwork)
            program = link(VERTEX, FRAGMENT)
            val manifest = context.assets.open("earnings/meshes.json").bufferedReader().use { it.readText() }
            val root = JSONObject(manifest)
            root.keys().forEach { name ->
                val mesh = root.getJSONObject(name)
                val positions = mesh.getJSONArray("vertices")
                val normals = mesh.getJSONArray("normals")
                val uvs = mesh.getJSONArray("uvs")
                val indices = mesh.getJSONArray("indices")
                // Vertices are interleaved as 8 floats: 3 position, 3 normal and 2 UV. This layout
                // matches the 32-byte stride and the offsets 0, 3 and 6 in draw.
                val data = FloatArray(positions.length() * 8)
                for (index in 0 until positions.length()) {
                    for (axis in 0 until 3) {
                        data[index * 8 + axis] = positions.getJSONArray(index).getDouble(axis).toFloat()
                        data[index * 8 + 3 + axis] = normals.getJSONArray(index).getDouble(axis).toFloat()
                    }
                    for (axis in 0 until 2) data[index * 8 + 6 + axis] =
                        uvs.getJSONArray(index).getDouble(axis).toFloat()
                }
                val currentBounds = EarningsBounds(
                    (data.indices step 8).minOf { data[it] }, (data.indices step 8).maxOf { data[it] },
                    (0 until positions.length()).minOf { data[it * 8 + 1] },
                    (0 until positions.length()).maxOf { data[it * 8 + 1] },
                    (data.indices step 8).minOf { data[it + 2] }, (data.indices step 8).maxOf { data[it + 2] },
                    round = name.startsWith("coin"),
                )
                // "coinFront", "coinBack" and "coinEdge" all merge into bounds["coin"], which is
                // the key EarningsBody.mesh uses.
                val key = name.removeSuffix("Front").removeSuffix("Back").removeSuffix("Edge")
                bounds[key] = bounds[key]?.union(currentBounds) ?: currentBounds
                val short = ByteBuffer.allocateDirect(indices.length() * 2).order(ByteOrder.nativeOrder())
                    .asShortBuffer()
                // Indices are sent as 16-bit values, and draw reads them as unsigned shorts.
                for (index in 0 until indices.length()) short.put(indices.getInt(index).toShort())
                short.position(0)
                val floats = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                floats.put(data)
                floats.position(0)
                meshes[name] = Mesh(floats, short, indices.length())
            }

            // Queued last, so the table texture is uploaded on the first frame together with the
            // restored artwork.
            pendingArt["stone"] = context.assets.open("earnings/limestone.jpg").use(BitmapFactory::decodeStream)
            val depths = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_DEPTH_BITS, depths, 0)
            // The real depth precision is passed to the physics clearance and to onFrame.
            depthBits = depths[0]
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            GLES20.glClearColor(0.95f, 0.93f, 0.88f, 1f)
            ready = true
        } catch (_: Exception) {
            reportFailure()
        }
    }

    override fun onSurfaceChanged(unused: GL10?, newWidth: Int, newHeight: Int) {
        widthPixels = newWidth
        heightPixels = newHeight
        GLES20.glViewport(0, 0, newWidth, newHeight)
    }

    /**
     * Any exception, including the GL error check below, clears ready and stops drawing until the
     * surface is recreated.
     */
    override fun onDrawFrame(unused: GL10?) {
        if (!ready || closed) return
        try {
            pendingArt.forEach { (key, bitmap) ->
                textures[key] = texture(bitmap, key == "stone")
                // Keep uploaded bitmaps so they can be uploaded again after a context loss.
                savedArtwork[key] = bitmap
            }
            pendingArt.clear()
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            GLES20.glUseProgram(program)
            val aspect = widthPixels.toFloat() / heightPixels.toFloat()
            val landscape = aspect > 1f
            // The camera stays far enough back to keep a width of about 0.225 in view. At aspect
            // 0.5 this gives 0.225 / (0.364 × 0.5) ≈ 1.24 instead of 0.72, while at aspect 2 the
            // floor of 0.8 applies.
            val cameraRadius = maxOf(
                if (landscape) 0.8f else 0.72f,
                // Pull the camera back when a narrow screen limits the horizontal view.
                0.225f / (tan(Math.toRadians(20.0)).toFloat() * aspect),
            )
            val orbitX = if (landscape) -0.13f else 0f
            val orbitZ = if (landscape) -0.08f else -0.1f
            val view = FloatArray(16)
            val projection = FloatArray(16)
            val viewProjection = FloatArray(16)
            // The eye sits at (0.67r, 0.742r) above and in front of the target, which puts it
            // about r away.
            Matrix.setLookAtM(
                view, 0,
                orbitX,
                0.67f * cameraRadius + 0.015f,
                orbitZ + 0.742f * cameraRadius,
                orbitX, 0.015f, orbitZ, 0f, 1f, 0f,
            )
            Matrix.perspectiveM(
                projection, 0, 40f, aspect,
                EarningsProjection.near(cameraRadius), EarningsProjection.far(cameraRadius),
            )
            Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0)
            val stone = meshes.getValue("table")
            draw(stone, viewProjection, identity(), textures["stone"] ?: 0, light = 1f)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

            val now = SystemClock.uptimeMillis()
            // The first frame after a context creation assumes 1/60 s instead of measuring against
            // a stale time.
            val deltaSeconds = if (previousFrameTime == 0L) {
                1f / 60f
            } else {
                (now - previousFrameTime) / 1000f
            }
            previousFrameTime = now
            exchange?.let { currentExchange ->
                if (!exchangeSoundPlayed && now - currentExchange.start >= 340) {
                    exchangeSoundPlayed = true
                    if (soundEnabled && currentExchange.incoming.any { !it.coin }) {
                        post { onDrop?.invoke(false) }
                    }
                }
                if (currentExchange.finished(now)) {
                    if (soundEnabled && currentExchange.incoming.any { it.coin }) {
                        post { onDrop?.invoke(true) }
                    }
                    finishExchange()
                }
            }
            val frame = EarningsPhysics.frame(
                items, bounds, now, mode, deltaSeconds,
                EarningsProjection.clearance(cameraRadius, depthBits),
            )
            lastPoses = frame.poses
            for (pose in frame.poses) {
                val body = pose.body
                val model = identity()
                Matrix.translateM(model, 0, pose.x, pose.y, pose.z)
                Matrix.rotateM(model, 0, pose.yaw * 180f / PI.toFloat(), 0f, 1f, 0f)
                Matrix.rotateM(model, 0, pose.pitch * 180f / PI.toFloat(), 1f, 0f, 0f)
                // In mode 0, each new coin plays one impact sound once its impact time has passed,
                // subject to the 110 ms throttle.
                if (mode == 0 && body.coin && body.born > 0L && !body.impactPlayed &&
                    now - body.born >= EarningsCoinMotion.getImpactTime() * 1000
                ) {
                    body.impactPlayed = true
                    if (soundEnabled && now - lastSound > 110L) {
                        lastSound = now
                        post { onDrop?.invoke(true) }
                    }
                }
                // Landing happens once per body. Its sound is for notes in every mode except 2,
                // and for coins only in mode 1; bodies with born at 0 or below stay silent.
                if (pose.progress >= 1f && !body.landed) {
                    body.landed = true
                    if (mode != 2 && body.born > 0L && (!body.coin || mode == 1) &&
                        soundEnabled && now - lastSound > 110L
                    ) {
                        lastSound = now
                        post { onDrop?.invoke(body.coin) }
                    }
                }
                // Applied after the rotations, so the depth scale stretches the body along its own
                // axis.
                Matrix.scaleM(model, 0, 1f, 1f, body.depthScale)
                if (mode == 0) {
                    val shadowModel = identity()
                    // The shadow is flattened to the pose's shadowY, offset slightly, and drawn
                    // with the front mesh. Shadow value 2 selects the round falloff in the shader,
                    // and 1 the rectangular one.
                    Matrix.translateM(shadowModel, 0, pose.x + 0.003f, pose.shadowY, pose.z + 0.003f)
                    Matrix.rotateM(shadowModel, 0, pose.yaw * 180f / PI.toFloat(), 0f, 1f, 0f)
                    Matrix.scaleM(shadowModel, 0, 1.02f, 0f, body.depthScale * 1.02f)
                    // Shadows are drawn without writing depth.
                    GLES20.glDepthMask(false)
                    draw(
                        meshes.getValue("${body.mesh}Front"), viewProjection, shadowModel, 0,
                        light = 1f, shadow = if (body.coin) 2f else 1f,
                    )
                    GLES20.glDepthMask(true)
                }
                val front = textures[body.key] ?: 0
                // The back key is derived from the body key; for example, "a_note_20.webp" gives
                // "back-20". This matches the keys loaded in enqueueUpdate, and the front texture
                // is used when no back exists.
                val back = if (body.coin) front else
                    textures["back-${body.key.substringAfter("_note_").substringBefore(".webp").replace("_", ".")}"] ?: front
                draw(meshes.getValue("${body.mesh}Front"), viewProjection, model, front, light = 1f)
                draw(meshes.getValue("${body.mesh}Back"), viewProjection, model, back, light = 1f)
                draw(meshes.getValue("${body.mesh}Edge"), viewProjection, model, 0, light = if (body.coin) 0.65f else 0.85f)
            }
            val carried = exchange?.poses(now) ?: emptyList()
            // Bodies carried by the running exchange.
            for (pose in carried) {
                val body = pose.body
                val model = identity()
                Matrix.translateM(model, 0, pose.x, pose.y, pose.z)
                Matrix.rotateM(model, 0, pose.yaw * 180f / PI.toFloat(), 0f, 1f, 0f)
                // Carried bodies take the exchange's uniform scale and get no shadow.
                Matrix.scaleM(model, 0, pose.scale, pose.scale, pose.scale * body.depthScale)
                val front = textures[body.key] ?: 0
                val back = if (body.coin) front else
                    textures["back-${body.key.substringAfter("_note_").substringBefore(".webp").replace("_", ".")}"] ?: front
                draw(meshes.getValue("${body.mesh}Front"), viewProjection, model, front, light = 1f)
                draw(meshes.getValue("${body.mesh}Back"), viewProjection, model, back, light = 1f)
                draw(meshes.getValue("${body.mesh}Edge"), viewProjection, model, 0, light = if (body.coin) 0.65f else 0.85f)
            }
            // Glints reuse the coin mesh at 7% size. A positive glow alpha makes the shader output
            // the flat glow color, which is blended but never written to depth.
            exchange?.glints(now)?.forEach { glint ->
                val model = identity()
                Matrix.translateM(model, 0, glint.x, glint.y, glint.z)
                Matrix.scaleM(model, 0, 0.07f, 0.07f, 0.07f)
                GLES20.glDepthMask(false)
                draw(
                    meshes.getValue("coinFront"), viewProjection, model, 0, light = 1f,
                    glow = glint.alpha,
                )
                GLES20.glDepthMask(true)
            }
            // Any GL error throws here, which lands in the catch below.
            check(GLES20.glGetError() == GLES20.GL_NO_ERROR)
            // Ready is announced once per context, on the first frame drawn after a plan has been
            // applied.
            if (receivedPlan && !announcedReady) {
                announcedReady = true
                post {
                    if (!closed) onReady?.invoke()
                }
            }
            onFrame?.invoke(
                frame.copy(
                    active = frame.active || exchange != null,
                    exchange = carried, exchanges = exchangeCount,
                ), depthBits, appliedRevision,
            )
            // Keep rendering while anything is still moving.
            if (frame.active || exchange != null) requestRender()
        } catch (_: Exception) {
            ready = false
            reportFailure()
        }
    }

    /**
     * The release time set here feeds the 550 ms settle check in enqueueUpdate.
     */
    private fun finishExchange() {
        val current = exchange ?: return
        current.incoming.forEach { it.exchangeReleasedAt = SystemClock.uptimeMillis() }
        items = items + current.incoming
        exchange = null
        exchangeCount++
    }

    /**
     * Posted to the UI thread; failures reported after close are dropped.
     */
    private fun reportFailure() {
        post {
            if (!closed) onFailure?.invoke()
        }
    }

    /**
     * Clearing the callbacks and the closed flag stop further work; onPause pauses the GL thread.
     */
    fun close() {
        closed = true
        onReady = null
        onFailure = null
        onDrop = null
        onFrame = null
        onPause()
    }

    /**
     * Uniform and attribute locations are looked up on every call. Texture id 0 selects the flat,
     * untextured color in the shader.
     */
    private fun draw(
        mesh: Mesh, vp: FloatArray, model: FloatArray, texture: Int, light: Float, shadow: Float = 0f,
        glow: Float = 0f,
    ) {
        val glowColor = GLES20.glGetUniformLocation(program, "uGlow")
        GLES20.glUniform4f(glowColor, 1f, 0.91f, 0.66f, glow)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uShadow"), shadow)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(program, "uViewport"), widthPixels.toFloat(), heightPixels.toFloat(),
        )
        val mvp = FloatArray(16)
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uModel"), 1, false, model, 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLight"), light)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTextured"), if (texture == 0) 0 else 1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        val stride = 32
        listOf(
            Triple("aPosition", 3, 0), Triple("aNormal", 3, 3), Triple("aUV", 2, 6)
        ).forEach {
            val location = GLES20.glGetAttribLocation(program, it.first)
            // Setting the buffer position selects the attribute's float offset within each 8-float
            // vertex.
            mesh.vertices.position(it.third)
            GLES20.glEnableVertexAttribArray(location)
            GLES20.glVertexAttribPointer(location, it.second, GLES20.GL_FLOAT, false, stride, mesh.vertices)
        }
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.count, GLES20.GL_UNSIGNED_SHORT, mesh.indices)
    }

    /**
     * Uses linear filtering without mipmaps and uploads the bitmap to level 0.
     */
    private fun texture(bitmap: Bitmap, repeat: Boolean): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        listOf(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_TEXTURE_WRAP_T).forEach {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, it, if (repeat) GLES20.GL_REPEAT else GLES20.GL_CLAMP_TO_EDGE)
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        return ids[0]
    }

    private fun identity() = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * Compile status is not checked here; a failed shader shows up as a link failure.
     */
    private fun shader(type: Int, source: String): Int =
        GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, source)
            GLES20.glCompileShader(it)
        }

    private fun link(vertex: String, fragment: String): Int {
        val id = GLES20.glCreateProgram()
        GLES20.glAttachShader(id, shader(GLES20.GL_VERTEX_SHADER, vertex))
        GLES20.glAttachShader(id, shader(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(id)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, linked, 0)
        // A failed link throws with the program info log, which onSurfaceCreated turns into a
        // reported failure.
        check(linked[0] != GLES20.GL_FALSE) { GLES20.glGetProgramInfoLog(id) }
        return id
    }

    companion object {
        /**
         * Twelve note slots, each holding x, z and yaw in radians; x and z are scaled when used.
         */
        val POSITIONS = arrayOf(
            floatArrayOf(-0.09f, -0.31f, -0.14f), floatArrayOf(0.07f, -0.22f, 0.2f),
            floatArrayOf(-0.015f, -0.11f, -0.03f), floatArrayOf(0.08f, 0.02f, -0.11f),
            floatArrayOf(0.04f, 0.09f, 0.19f), floatArrayOf(-0.08f, 0.075f, -0.2f),
            floatArrayOf(-0.065f, -0.4f, 0.11f), floatArrayOf(0.08f, -0.37f, -0.16f),
            floatArrayOf(-0.04f, -0.27f, 0.06f), floatArrayOf(0.075f, -0.15f, -0.19f),
            floatArrayOf(-0.09f, -0.055f, 0.16f), floatArrayOf(0.015f, 0.035f, -0.08f),
        )
        /**
         * Flips V for bitmap orientation, and lights each vertex as 0.78 plus up to 0.22 from a
         * fixed light direction.
         */
        const val VERTEX = """attribute vec3 aPosition;attribute vec3 aNormal;attribute vec2 aUV;uniform mat4 uMVP;uniform mat4 uModel;varying mediump vec2 vUV;varying mediump float vLight;void main(){gl_Position=uMVP*vec4(aPosition,1.0);vUV=vec2(aUV.x,1.0-aUV.y);vLight=0.78+0.22*max(dot(normalize(mat3(uModel)*aNormal),normalize(vec3(-0.5,0.9,0.45))),0.0);}"""
        /**
         * Gives glow priority over shadow and shadow over surface, and discards texels with alpha
         * below 0.1. Surfaces are brightened toward the top-left of the screen and along a slanted
         * band, and darkened slightly toward the bottom-right.
         */
        const val FRAGMENT = """precision mediump float;uniform sampler2D uTexture;uniform int uTextured;uniform float uLight;uniform float uShadow;uniform vec2 uViewport;uniform vec4 uGlow;varying mediump vec2 vUV;varying mediump float vLight;void main(){if(uGlow.a>0.0){gl_FragColor=uGlow;return;}if(uShadow>0.0){float e=uShadow>1.5?1.0-smoothstep(0.36,0.51,length(vUV-0.5)):(1.0-smoothstep(0.40,0.51,abs(vUV.x-0.5)))*(1.0-smoothstep(0.38,0.51,abs(vUV.y-0.5)));gl_FragColor=vec4(0.13,0.18,0.16,e*0.16);return;}vec4 c=uTextured==1?texture2D(uTexture,vUV):vec4(0.78,0.73,0.58,1.0);if(c.a<0.1)discard;vec2 p=vec2(gl_FragCoord.x/uViewport.x,1.0-gl_FragCoord.y/uViewport.y);float diagonal=(p.x+p.y)*0.5;float bright=0.26*(1.0-smoothstep(0.0,0.43,diagonal));float band=p.y-0.22-(p.x-0.46)*0.24;bright+=0.14*(1.0-smoothstep(0.02,0.14,abs(band)));vec3 color=c.rgb*vLight*uLight;color=mix(color,vec3(1.0),bright);color=mix(color,vec3(0.13,0.18,0.16),0.10*smoothstep(0.43,1.0,diagonal));gl_FragColor=vec4(color,c.a);}"""
    }

    /**
     * count is the number of indices passed to glDrawElements.
     */
    private data class Mesh(
        val vertices: FloatBuffer,
        val indices: ShortBuffer,
        val count: Int,
    )
}
