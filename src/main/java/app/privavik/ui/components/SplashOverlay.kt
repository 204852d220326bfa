/*
 * Draws a full-screen splash layer that plays a staged entry animation and fades away when the
 * caller clears its flag. SplashOverlay copies the flag into SplashState and wraps SplashContent
 * in an AnimatedVisibility that appears instantly and exits with a fade and slight zoom.
 * SplashContent runs the one-shot entry animations and three endless loops. A Canvas draws the
 * background circles and orbiting dots behind a centred logo, name and tagline, with pulsing dots
 * and a label pinned near the bottom.
 */
package app.privavik.ui.components

import app.privavik.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

// === Palette ===
private val SplashTop = Color(0xFFFF8A4C)
/**
 * The three palette colours feed the vertical background gradient from top to bottom.
 */
private val SplashMid = Color(0xFFFF6A1A)
private val SplashBottom = Color(0xFFD9520C)

/**
 * Call with visible = true on first composition. Turning it false plays the 380 ms exit and then
 * removes SplashContent.
 */
@Composable
fun SplashOverlay(visible: Boolean) {
    // Mirror the caller's flag into the global splash state.
    LaunchedEffect(visible) { SplashState.visible = visible }

    // Enter is None, so the content is fully shown on the first frame. Exit runs the fade and the
    // 1.0 to 1.08 scale together over the same 380 ms.
    AnimatedVisibility(
        visible = visible,
        enter = androidx.compose.animation.EnterTransition.None,
        exit = androidx.compose.animation.fadeOut(tween(380)) +
                androidx.compose.animation.scaleOut(tween(380, easing = FastOutSlowInEasing), targetScale = 1.08f)
    ) {
        // SplashContent leaves composition once the exit ends, so showing it again rebuilds its
        // Animatables and replays the entry sequence.
        SplashContent()
    }
}

@Composable
private fun SplashContent() {
    // Staggered entry animations.
    val logoScale = remember { Animatable(0.55f) }
    val logoAlpha = remember { Animatable(0f) }
    val textProgress = remember { Animatable(0f) }
    val taglineAlpha = remember { Animatable(0f) }

    // Keyed on Unit, this runs once each time SplashContent enters composition.
    LaunchedEffect(Unit) {
        // coroutineScope starts the four animations in parallel. Text runs from 220 to 740 ms and
        // the tagline from 480 to 930 ms, while the logo fades in by 260 ms.
        coroutineScope {
            launch { logoAlpha.animateTo(1f, tween(260)) }
            // A damping ratio below 1 lets the spring overshoot past 1.0 before settling, which
            // gives the logo its bounce from 0.55.
            launch { logoScale.animateTo(1f, spring(dampingRatio = 0.48f, stiffness = 200f)) }
            launch { delay(220); textProgress.animateTo(1f, tween(520, easing = FastOutSlowInEasing)) }
            launch { delay(480); taglineAlpha.animateTo(1f, tween(450)) }
        }
    }

    // Living breath underneath everything.
    val infinite = rememberInfiniteTransition(label = "splash")
    // This reverses every 1400 ms, so the 170 dp halo swings between about 144.5 dp and 190.4 dp.
    val glowBreath = infinite.animateFloat(
        0.85f, 1.12f,
        infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glow"
    )
    // This is one full revolution of the dot ring every 9000 ms, with the fraction 0 to 1 later
    // turned into radians.
    val orbit = infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(9000, easing = LinearEasing)),
        label = "spin"
    )
    // This runs linearly from 0 to 3 every 1100 ms. Its integer part picks which bottom dot is
    // active, about 367 ms each.
    val pulseDots = infinite.animateFloat(
        0f, 3f,
        infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "dots"
    )

    // The clickable has no indication and an empty onClick, so taps are consumed here without a
    // ripple instead of reaching content beneath the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(SplashTop, SplashMid, SplashBottom)
                )
            )
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {
        // Soft static circles in the corners for depth, plus a ring of orbiting dots around the logo.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Radii and centres scale with the width and height, so the circles keep their
            // relative placement on any screen size.
            drawCircle(Color.White.copy(alpha = 0.07f), radius = w * 0.55f, center = Offset(w * 0.95f, h * 0.08f))
            drawCircle(Color.White.copy(alpha = 0.06f), radius = w * 0.45f, center = Offset(w * 0.02f, h * 0.92f))
            drawCircle(Color(0xFF22D3EE).copy(alpha = 0.10f), radius = w * 0.18f, center = Offset(w * 0.12f, h * 0.18f))

            // Orbit ring with 6 dots, centred slightly above the middle.
            val orbitDotCount = 6
            val cx = w / 2f
            // Lifting the centre by 40 dp matches the shift that the Column's 80 dp bottom padding
            // gives its centred content.
            val cy = h / 2f - 40.dp.toPx()
            val r = 120.dp.toPx()
            for (i in 0 until orbitDotCount) {
                // Each dot is offset by i/6 of a turn. At orbit = 0, dot 1 sits at π/3 (60°) and
                // dot 3 at π (180°).
                val angle = (orbit.value + i / orbitDotCount.toFloat()) * 2f * Math.PI
                // Odd dots sit at 0.78 of the radius, about 93.6 dp instead of 120 dp. This forms
                // two interleaved triangles of three dots each.
                val sizeMul = if (i % 2 == 0) 1f else 0.78f
                val color = if (i % 2 == 0) Color.White.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.3f)
                drawCircle(
                    color = color,
                    radius = (if (i % 2 == 0) 3.5f else 2.5f).dp.toPx(),
                    center = Offset(
                        cx + (r * sizeMul * cos(angle)).toFloat(),
                        cy + (r * sizeMul * sin(angle)).toFloat()
                    )
                )
            }
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(bottom = 80.dp)
        ) {
            // Logo card with breathing halo.
            Box(contentAlignment = Alignment.Center) {
                // Halo glow.
                Box(
                    modifier = Modifier
                        .size(170.dp)
                        .scale(glowBreath.value)
                        .alpha(logoAlpha.value)
                        .background(
                            Brush.radialGradient(
                                listOf(Color.White.copy(alpha = 0.35f), Color.Transparent)
                            ),
                            shape = CircleShape
                        )
                )
                // The card itself.
                Box(
                    modifier = Modifier
                        .size(112.dp)
                        .graphicsLayer {
                            // Reading the Animatables inside the graphicsLayer block applies each
                            // frame as a layer property change. The slotted content is not resized
                            // by this.
                            scaleX = logoScale.value
                            scaleY = logoScale.value
                            alpha = logoAlpha.value
                        }
                        .shadow(
                            elevation = 24.dp,
                            shape = RoundedCornerShape(30.dp),
                            ambientColor = Color(0xFF7A2A00),
                            spotColor = Color(0xFF7A2A00)
                        )
                        .clip(RoundedCornerShape(30.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    // The image fills the whole 112 dp card, and the rounded clip above trims its
                    // corners.
                    Image(
                        painter = painterResource(R.drawable.ic_logo_white),
                        contentDescription = null,
                        modifier = Modifier.size(112.dp)
                    )
                }
            }

            // The shadow comes before the clip so it can draw outside the rounded shape, and the
            // clip comes before the white background so the fill is rounded.
            Spacer(Modifier.height(28.dp))

            // App name with subtle slide-up.
            Text(
                stringResource(R.string.app_name),
                color = Color.White,
                fontWeight = FontWeight.Black,
                fontSize = 38.sp,
                letterSpacing = (-0.5).sp,
                modifier = Modifier.graphicsLayer {
                    alpha = textProgress.value
                    // The offset shrinks as progress grows. At 0 the name is 24 dp low, at 0.5 it
                    // is 12 dp low, and at 1 it rests in place.
                    translationY = (1f - textProgress.value) * 24.dp.toPx()
                }
            )

            // Like the name, the tagline holds its layout space while invisible, so nothing shifts
            // as it fades in.
            Spacer(Modifier.height(6.dp))

            // Tagline.
            Text(
                stringResource(R.string.splash_tagline),
                color = Color.White.copy(alpha = 0.9f),
                fontWeight = FontWeight.Medium,
                fontSize = 15.sp,
                letterSpacing = 0.3.sp,
                modifier = Modifier.alpha(taglineAlpha.value)
            )
        }

        // Bottom progress hint — 3 pulsing dots + version label.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 36.dp)
                .alpha(taglineAlpha.value)
        ) {
            // The hint column reuses taglineAlpha, so it appears together with the tagline from
            // 480 ms.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (i in 0..2) {
                    // toInt truncates, so 0.0 to 0.99 lights dot 0, 1.0 to 1.99 lights dot 1, and
                    // so on. A value of exactly 3.0 at the end of a cycle matches no dot.
                    val active = pulseDots.value.toInt() == i
                    // The active dot grows from 8 dp to 10 dp. With top alignment in the Row it
                    // grows downward and right, and the neighbours' tops stay fixed.
                    Box(
                        Modifier
                            .size(if (active) 10.dp else 8.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = if (active) 1f else 0.45f))
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // This label is a fixed literal string, not a string resource, so it does not change
            // with the locale.
            Text(
                "v1.3.4",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp
            )
        }
    }
}
