package app.privavik.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** What [ShimmerGroup] gives its content: the brush of the shared sweep. */
interface ShimmerScope {
    /** The sweep's brush at the current frame; read in composition. */
    fun shimmerBrush(): Brush
}

/**
 * One shimmer sweep shared by every placeholder in [content], so they move together. The sweep
 * crosses about 2000px in 1.1s and restarts.
 */
@Composable
fun ShimmerGroup(content: @Composable ShimmerScope.() -> Unit) {
    val transition = rememberInfiniteTransition(label = "shimmer")
    val sweep = transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "sweep",
    )
    val base = MaterialTheme.colorScheme.surfaceContainerHigh
    val light = MaterialTheme.colorScheme.surfaceContainerHighest
    val scope = remember(sweep, base, light) {
        object : ShimmerScope {
            override fun shimmerBrush(): Brush {
                val x = sweep.value * 2000f - 500f
                return Brush.linearGradient(listOf(base, light, base), start = Offset(x, 0f), end = Offset(x + 500f, 500f))
            }
        }
    }
    scope.content()
}

/** A single shimmering block; the caller's modifier sets its size. */
@Composable
fun ShimmerBox(
    modifier: Modifier,
    shape: Shape = RectangleShape,
) {
    ShimmerGroup { Box(modifier.background(shimmerBrush(), shape)) }
}

/** A block with the aspect ratio of the card it stands for. */
@Composable
fun ShimmerPlaceholder(aspectRatio: Float) {
    ShimmerBox(Modifier.fillMaxWidth().aspectRatio(aspectRatio), MaterialTheme.shapes.large)
}

/** [count] placeholder rows shaped like AppRow. */
@Composable
fun ShimmerList(count: Int = 8) {
    ShimmerGroup {
        val s = shimmerBrush()
        Column(Modifier.fillMaxWidth()) {
            repeat(count) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(52.dp).background(s, RoundedCornerShape(12.dp)))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Box(Modifier.fillMaxWidth(0.7f).height(14.dp).background(s, RoundedCornerShape(4.dp)))
                        Spacer(Modifier.height(8.dp))
                        Box(Modifier.fillMaxWidth(0.4f).height(12.dp).background(s, RoundedCornerShape(4.dp)))
                    }
                }
            }
        }
    }
}

/** A placeholder shaped like AppCard, with the same gap below it as the list gives a card. */
@Composable
fun CardSkeleton(modifier: Modifier = Modifier) {
    ShimmerGroup {
        val s = shimmerBrush()
        Column(
            modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .background(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.shapes.large)
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(56.dp).background(s, RoundedCornerShape(13.dp)))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Box(Modifier.fillMaxWidth(0.8f).height(14.dp).background(s, RoundedCornerShape(4.dp)))
                    Spacer(Modifier.height(8.dp))
                    Box(Modifier.fillMaxWidth(0.5f).height(12.dp).background(s, RoundedCornerShape(4.dp)))
                }
            }
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(12.dp).background(s, RoundedCornerShape(4.dp)))
        }
    }
}

/**
 * A staggered layout: [columnCount] equal columns, each child placed under the shortest column so
 * far.
 */
@Composable
fun MasonryRow(
    columnCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Layout(content, modifier) { measurables, constraints ->
        val gap = 8.dp.roundToPx()
        val colWidth = ((constraints.maxWidth - gap * (columnCount - 1)) / columnCount).coerceAtLeast(0)
        val heights = IntArray(columnCount)
        val placed = measurables.map { m ->
            val p = m.measure(Constraints.fixedWidth(colWidth))
            val col = heights.indices.minBy { heights[it] }
            val y = heights[col]
            heights[col] += p.height
            Triple(p, col * (colWidth + gap), y)
        }
        layout(constraints.maxWidth, heights.maxOrNull() ?: 0) {
            placed.forEach { (p, x, y) -> p.placeRelative(x, y) }
        }
    }
}
