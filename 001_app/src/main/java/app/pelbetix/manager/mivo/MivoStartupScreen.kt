/*
 * Shows a full-screen startup splash that draws a progress bar over splash artwork while local
 * initialization runs in the background, then calls onComplete once both are done. A
 * LaunchedEffect keyed on attempt starts the initialization on the IO dispatcher. In parallel it
 * advances revealKeyframe from frame timestamps over a two-second transition. The Canvas reads the
 * capped keyframe, so the bar cannot reach the end before initialization has set localReady. Any
 * failure sets failed, which stops the particles and shows a retry button; the button increments
 * attempt, which restarts the whole sequence.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.pelbetix.manager.R
import app.pelbetix.manager.data.room.AppDatabase
import app.pelbetix.manager.domain.manager.PreferencesManager
import app.pelbetix.patcher.PatchesResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The transition length, in nanoseconds so it can be compared directly with the timestamps that
 * withFrameNanos reports.
 */
private const val STARTUP_TRANSITION_NANOS = 2_000_000_000L
@Composable
fun MivoStartupScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    var artworkBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var revealKeyframe by remember { mutableFloatStateOf(0f) }
    var localReady by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Key of the LaunchedEffect below; each increment cancels any running initialization and
    // starts a fresh one.
    var attempt by remember { mutableIntStateOf(0) }
    // Hold the bar just short of full until initialization has finished.
    val keyframe = if (localReady) {
        revealKeyframe
    } else {
        minOf(revealKeyframe, 0.98f)
    }
    // The fixed seed gives the same particle layout on every launch, and remember keeps the list
    // across recompositions.
    val particles = remember {
        val random = Random(73)
        List(22) { index ->
            Particle(random.nextFloat(), random.nextFloat(), random.nextFloat(), index % 2 == 0)
        }
    }
    // The context must be an Activity, or the cast throws; the window goes edge to edge with the
    // system bars hidden and swipe-to-reveal, and disposal shows the bars again.
    DisposableEffect(context) {
        val activity = context as Activity
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // The display cutout layout mode exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        onDispose {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Resetting the three flags first makes a retry start from an empty bar with the failure UI
    // hidden.
    LaunchedEffect(attempt) {
        revealKeyframe = 0f
        localReady = false
        failed = false
        try {
            coroutineScope {
                // Running inside coroutineScope ties this job to the effect, so any exception
                // thrown here propagates out of coroutineScope to the catch blocks below.
                val initialization = async(Dispatchers.IO) {
                    val bitmap = BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.mivo_splash_background
                    ) ?: throw IllegalStateException("Splash artwork could not be decoded")
                    // Compose state is written on the main thread; the artwork appears as soon as
                    // it is decoded, before the remaining checks finish.
                    withContext(Dispatchers.Main) { artworkBitmap = bitmap.asImageBitmap() }
                    val koin = GlobalContext.get()
                    koin.get<PreferencesManager>().preload()
                    // writableDatabase opens or creates the database, so any failure there is
                    // reported as a failed startup.
                    if (!koin.get<AppDatabase>().openHelper.writableDatabase.isOpen) {
                        throw IllegalStateException("Local database not ready")
                    }
                    if (PatchesResult::class.java.classLoader == null) {
                        throw IllegalStateException("Check failed.")
                    }
                    // The bundled key asset must contain an armored public key header; a missing
                    // asset throws an IOException, which the catch below also turns into a failed
                    // startup.
                    context.assets.open("mivo/pelbetix-public.asc")
                        .bufferedReader().use { importedKey ->
                            if (!importedKey.readText().contains("BEGIN PGP PUBLIC KEY BLOCK")) {
                                throw IllegalStateException("Check failed.")
                            }
                        }
                    // Lifts the 0.98 cap and lets the loop below exit once the animation has also
                    // reached 1.
                    withContext(Dispatchers.Main) { localReady = true }
                }
                // The first frame's timestamp becomes time zero, so elapsed progress is measured
                // in frame time, not wall-clock time.
                val revealStartedAt = withFrameNanos { it }
                // Runs once per frame until both conditions hold: the two-second animation is
                // complete and localReady is true.
                while (revealKeyframe < 1f || !localReady) {
                    withFrameNanos { frameTimestamp ->
                        revealKeyframe = ((frameTimestamp - revealStartedAt) / STARTUP_TRANSITION_NANOS.toDouble())
                            .toFloat()
                            .coerceIn(0f, 1f)
                    }
                    // Awaiting a finished job rethrows its exception at once, ending the loop
                    // instead of leaving the bar held at 0.98.
                    if (initialization.isCompleted) {
                        initialization.await()
                    }
                }
                // Guarantees that the initialization result, including any exception, is observed
                // before completing.
                initialization.await()
                val completedAt = withFrameNanos { it }
                Log.i("MIVOStartup", "Local startup ready; transition complete; durationMs=${(completedAt - revealStartedAt) / 1_000_000}")
                // Waits one more frame so the full bar is drawn before onComplete runs.
                withFrameNanos { }
                onComplete()
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            Log.e("MIVOStartup", "Local initialization failed", throwable)
            // Also hides the particles, because the Canvas checks this flag.
            failed = true
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        artworkBitmap?.let {
            Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Exposes the displayed keyframe as progress for accessibility services.
        Canvas(Modifier.fillMaxSize().semantics {
            progressBarRangeInfo = ProgressBarRangeInfo(keyframe, 0f..1f)
        }) {
            val red = Color(0xFFFF1428)
            val paleRed = Color(0xFFFFF5F5)
            val track = Color(0xAA06080D)
            val border = Color(0xFF9EA3AA)
            // The track spans 23.5% to 76.5% of the width at 59% of the height; on a 1080 px width
            // it runs from 253.8 to 826.2 px (572.4 px), so a keyframe of 0.5 fills 286.2 px.
            val trackLeft = size.width * 0.235f
            val trackTop = size.height * 0.590f
            val trackHeight = 18.dp.toPx()
            val trackRight = size.width * 0.765f
            val trackWidth = trackRight - trackLeft
            val fillWidth = trackWidth * keyframe
            drawRoundRect(track, Offset(trackLeft, trackTop), Size(trackWidth, trackHeight), CornerRadius(trackHeight / 2f))
            drawRoundRect(border, Offset(trackLeft, trackTop), Size(trackWidth, trackHeight), CornerRadius(trackHeight / 2f), style = Stroke(1.4.dp.toPx()))
            if (fillWidth > 0f) {
                // Three widening low-alpha strokes around the fill overlap to build up a soft
                // glow.
                listOf(12f, 7f, 3f).forEach { blur ->
                    drawRoundRect(
                        red.copy(alpha = 0.060f),
                        Offset(trackLeft - blur, trackTop - blur),
                        Size(fillWidth + blur * 2f, trackHeight + blur * 2f),
                        CornerRadius(trackHeight),
                        style = Stroke(blur * 2f)
                    )
                }
                drawRoundRect(
                    Brush.verticalGradient(
                        listOf(Color(0xFFFF777D), red, Color(0xFFC50010)),
                        startY = trackTop, endY = trackTop + trackHeight
                    ),
                    Offset(trackLeft, trackTop), Size(fillWidth, trackHeight), CornerRadius(trackHeight / 2f)
                )
                drawRoundRect(
                    paleRed.copy(alpha = 0.95f), Offset(trackLeft, trackTop), Size(fillWidth, trackHeight),
                    CornerRadius(trackHeight / 2f), style = Stroke(1.dp.toPx())
                )
                drawLine(
                    paleRed.copy(alpha = 0.80f), Offset(trackLeft + trackHeight * 0.5f, trackTop + 3.dp.toPx()),
                    Offset(trackLeft + fillWidth - trackHeight * 0.3f, trackTop + 3.dp.toPx()), 1.dp.toPx()
                )
            }
            // Runs from 0 to 2 over the transition and stops advancing once revealKeyframe reaches
            // 1, which freezes the particle motion.
            val time = revealKeyframe * 2f
            // Particles appear only while the bar is partly filled; they vanish at 0, when the bar
            // is full, and after a failure.
            if (keyframe > 0f && keyframe < 1f && !failed) {
                particles.forEach { particle ->
                    val phase = (time * 1.4f + particle.phase) % 1f
                    // sin over a phase in 0..1 fades each particle in and out once per cycle; the
                    // modulo wraps the phase.
                    val alpha = (sin(phase * Math.PI).toFloat() * 0.90f).coerceIn(0f, 1f)
                    val offsetX = (cos((time * 11f + particle.phase * 7f).toDouble()).toFloat()) * 8.dp.toPx()
                    val offsetY = sin((time * 9f + particle.phase * 5f).toDouble()).toFloat() * trackHeight
                    // Particles jitter around the leading edge of the fill, horizontally by up to
                    // 8 dp and vertically by up to the track height.
                    drawCircle(paleRed.copy(alpha = alpha * 0.55f), 1.1.dp.toPx(), Offset(trackLeft + fillWidth + offsetX, trackTop + trackHeight / 2f + offsetY))
                }
            }
        }
        // Bottom alignment within the top 79% of the screen places the failure message and button
        // just above the lower edge of that area.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.79f), Arrangement.Bottom, Alignment.CenterHorizontally) {
            if (failed) {
                Text("Tətbiqi açmaq mümkün olmadı", color = Color.White, fontSize = 14.sp)
                // Incrementing attempt relaunches the keyed LaunchedEffect, which resets the state
                // and retries the initialization.
                Button(onClick = { attempt++ }) { Text("Yenilə") }
            }
        }
    }
}
