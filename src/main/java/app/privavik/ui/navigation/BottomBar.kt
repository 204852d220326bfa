/*
 * Draws the app's bottom navigation in Compose, either as a flat row of equal-width tabs or as a
 * bar with a raised round button over a gap in the middle. Both public functions draw each
 * ordinary tab with BottomBarItem, which works out its press scale, indicator fade, icon tint and
 * label colour from the item's selected flag and its own press state. Selection is not stored
 * here: every selected value and onClick comes from the caller, so a tap only calls onClick, and
 * the visuals move once the caller recomposes with new flags. The centre variant falls back to the
 * flat bar when it has no centre item.
 */
package app.privavik.ui.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom navigation bar with an animated pill indicator behind the selected icon.
 */
@Composable
fun PrivaVikBottomBar(
    items: List<BottomItem>,
) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = 8.dp,
    ) {
        // The inset padding sits inside the Surface, so the bar's background reaches under the
        // system navigation bar while the tabs stay above it.
        Column(modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars)) {
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(66.dp)
                    .padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each tab gets weight 1f, so the row's width is split evenly and SpaceAround has
                // no free space left to spread; an empty list leaves an empty 66dp strip.
                items.forEach { item ->
                    BottomBarItem(item, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * One tab: a clipped, selectable column whose indicator, icon, tint and label are all driven by
 * item.selected over 220ms, plus a springy shrink while pressed.
 */
@Composable
private fun BottomBarItem(item: BottomItem, modifier: Modifier) {
    // Remembered so the same source survives recomposition; it feeds both the selectable's press
    // events and the pressed state read below.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Pressing targets 0.88 scale, and release springs back to 1; the medium-bouncy damping is
    // underdamped, so the release briefly overshoots past 1.
    val press by animateFloatAsState(
        if (pressed) 0.88f else 1f,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "press",
    )
    // Per-item selection progress for the indicator. Plain tween so it never overshoots.
    val sel by animateFloatAsState(
        if (item.selected) 1f else 0f,
        tween(220),
        label = "indicator",
    )
    // Read once and reused as the icon's selected tint, the ripple colour and the indicator fill.
    val primary = MaterialTheme.colorScheme.primary
    val iconColor by animateColorAsState(
        if (item.selected) primary else MaterialTheme.colorScheme.onSurfaceVariant,
        tween(220), label = "icon",
    )
    val labelColor by animateColorAsState(
        if (item.selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        tween(220), label = "label",
    )

    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.medium)
            .selectable(
                selected = item.selected,
                onClick = item.onClick,
                interactionSource = interaction,
                indication = ripple(color = primary),
                role = Role.Tab,
            )
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Scaling this box shrinks the indicator, icon and badge together, while the label below
        // keeps its size.
        Box(
            modifier = Modifier.graphicsLayer { scaleX = press; scaleY = press },
            contentAlignment = Alignment.Center,
        ) {
            // The indicator is contained to the icon area (58×32dp) so it can't
            // touch neighbouring tabs.
            Box(
                modifier = Modifier
                    .size(58.dp, 32.dp)
                    .graphicsLayer {
                        // Fade and width come from the same progress value, so at sel 0.5 the pill
                        // is half opaque and 0.8 × 58 = 46.4dp wide.
                        alpha = sel
                        // Ranges from 0.6 (about 34.8dp) to 1.0 (58dp); the tween never
                        // overshoots, so the scale stays in that range.
                        scaleX = 0.6f + 0.4f * sel
                    }
                    .clip(CircleShape)
                    .background(primary.copy(alpha = 0.14f)),
            )
            // The icon shape swaps at once, while its tint cross-fades.
            Icon(
                imageVector = if (item.selected) item.selectedIcon else item.icon,
                contentDescription = item.label,
                modifier = Modifier.size(24.dp),
                tint = iconColor,
            )
            // The badge shows only for counts above zero; zero or a negative count hides it.
            if (item.badge > 0) {
                // The enclosing box is 58×32dp because of the indicator, so TopEnd with an 8dp end
                // inset puts the 17dp badge at x 33–50dp, overlapping the right edge of the
                // centred 24dp icon (x 17–41dp).
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = 8.dp)
                        .size(17.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.error),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts 1–9 show as a digit, and 10 or more show "9+", so the text is never
                    // longer than two characters.
                    Text(
                        text = if (item.badge > 9) "9+" else item.badge.toString(),
                        color = MaterialTheme.colorScheme.onError,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // The weight switches at once, while the colour animates; the label is cut to one line.
        Text(
            text = item.label,
            color = labelColor,
            fontSize = 11.5.sp,
            fontWeight = if (item.selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Center-docked variant of the bar: the [center] item floats above the
 * bar as a gradient button that intersects the surface, while the [left]
 * and [right] items sit on the bar below it.
 * If [center] is null this degrades to a plain bar with all items.
 */
@Composable
fun PrivaVikCenterBottomBar(
    left: List<BottomItem>,
    center: BottomItem?,
    right: List<BottomItem>,
) {
    // With no centre item, the left items followed by the right items form a plain bar, keeping
    // their order.
    if (center == null) {
        PrivaVikBottomBar(items = left + right)
        return
    }
    // This one source is shared by the gap column and the floating button, so pressing either
    // shrinks the button.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val press by animateFloatAsState(
        if (pressed) 0.88f else 1f,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "cpress",
    )
    val primary = MaterialTheme.colorScheme.primary
    // Unlike an ordinary tab, whose label turns onSurface, the centre label turns primary when
    // selected.
    val labelColor by animateColorAsState(
        if (center.selected) primary else MaterialTheme.colorScheme.onSurfaceVariant,
        tween(220), label = "clabel",
    )

    // The bar and the button overlap in this box; the button is centred on the full width, so it
    // sits over the gap column only when both sides carry equal total weight, as with two items on
    // each side.
    Box(contentAlignment = Alignment.TopStart) {
        // Bar pushed down so the floating button rises above it.
        Column(horizontalAlignment = Alignment.Start) {
            // With the 62dp button at the top, the 20dp spacer leaves its lower 42dp over the bar,
            // covering the divider and the upper part of the 66dp row.
            Spacer(Modifier.height(20.dp))
            Surface(color = MaterialTheme.colorScheme.surfaceContainerLowest, shadowElevation = 8.dp) {
                Column(modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars)) {
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(66.dp)
                            .padding(horizontal = 6.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With two items on each side, the weights total 5.15, so the 1.15 gap
                        // gets about 22% of the row's width.
                        left.forEach { BottomBarItem(it, Modifier.weight(1f)) }
                        // Gap column under the floating button, with the centre label docked below it.
                        Box(
                            modifier = Modifier
                                .weight(1.15f)
                                .height(66.dp)
                                .selectable(
                                    selected = center.selected,
                                    onClick = center.onClick,
                                    interactionSource = interaction,
                                    indication = null,
                                    role = Role.Tab,
                                ),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            Text(
                                text = center.label,
                                color = labelColor,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                modifier = Modifier.padding(bottom = 8.dp),
                            )
                        }
                        // The right items follow the gap, taking the same equal weight as the left
                        // ones.
                        right.forEach { BottomBarItem(it, Modifier.weight(1f)) }
                    }
                }
            }
        }

        // Floating button — a ring matching the bar so it reads as docked, glowing in the primary.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .graphicsLayer { scaleX = press; scaleY = press }
                .size(62.dp)
                .shadow(elevation = 10.dp, shape = CircleShape, ambientColor = primary, spotColor = primary)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                .padding(4.dp)
                .clip(CircleShape)
                .background(brush = Brush.linearGradient(listOf(Color(0xFFFF9A5A), Color(0xFFFF6A1A), Color(0xFFD9520E))))
                .selectable(
                    selected = center.selected,
                    onClick = center.onClick,
                    interactionSource = interaction,
                    indication = ripple(color = Color.White),
                    role = Role.Tab,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // In the enclosing modifier chain, the first clip and background draw a 62dp ring in
            // the bar's colour, the 4dp padding insets a 54dp gradient disc, and selectable comes
            // last, so the ripple and the touch area cover only that inner disc.
            Icon(
                imageVector = if (center.selected) center.selectedIcon else center.icon,
                contentDescription = center.label,
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
    }
}
