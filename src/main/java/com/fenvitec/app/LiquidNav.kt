package com.fenvitec.app

import androidx.compose.animation.Animatable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.launch

// Liquid tab navigator.
//
// The active pill is ONE translucent, rounded blob. It glides between tabs under
// the finger (slides WITH the drag) and stretches while moving, then settles
// into a springy snap on release. While dragging, the icon row highlights the
// tab nearest to the blob's position.
//
// Visual technique:
//  - frosted compact bar (panel @ 88% alpha),
//  - a wobbly (sine-displaced), STRETCHY blob drawn in the tab's own color
//    that widens and flattens with its speed,
//  - a soft outward color glow (radial halo starting at 0.55 alpha),
//  - a subtle gradient fill toward white for depth.
//
// The blob is drawn with drawBehind inside the content row, so it never changes
// the bar's height.

/**
 * Organic-blob silhouette: 9 anchor points (px, py in [-1,1]), wobbled with
 * per-point sine phases and smoothed with a Catmull-Rom → cubic-Bezier pass.
 */
private val BLOB_PTS = listOf(
    -0.50f to -0.98f, 0.29f to -0.95f, 0.81f to -0.55f,
    1.00f to 0.00f, 0.64f to 0.68f, -0.05f to 1.00f,
    -0.70f to 0.77f, -1.00f to 0.05f, -0.87f to -0.59f,
)

@Composable
internal fun LiquidBottomNav(
    selected: Int,
    labels: List<String>,
    icons: List<Int>,
    colors: List<Color>,
    onTab: (Int) -> Unit,
) {
    // labels must be non-empty. With n = 0, coerceIn(0, -1) throws. icons and colors must have at
    // least n entries, and selected must be a valid index.
    val n = labels.size
    val shape = RoundedCornerShape(40.dp)

    val rowWidth = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current.density
    val pad = 4f * density            // matches the row's 4.dp inner padding
    val gap = 4f * density            // matches the row's 4.dp arrangement
    // Splits the measured width evenly between tabs. For a 1000px width at density 2.5 with 4
    // tabs: pad = gap = 10, so tabW = (1000 - 20 - 30) / 4 = 237.5. Stays 0 until onSizeChanged
    // reports a size.
    val tabW = if (rowWidth.floatValue > 0f)
        (rowWidth.floatValue - 2 * pad - (n - 1) * gap) / n else 0f

    val animX = remember { Animatable(0f) }                       // pill center-x (px)
    // The initial value is read once. Later color changes arrive through the effects below.
    val animColor = remember { Animatable(colors[selected]) }     // smooth color blend
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var isDragging by remember { mutableStateOf(false) }
    var laidOut by remember { mutableStateOf(false) }
    // The drag handlers below are rebuilt only when tabW changes, so they read the selection here.
    val currentSelected by rememberUpdatedState(selected)

    // With the numbers above, center(1) = 10 + 1 * 247.5 + 118.75 = 376.25px.
    fun center(i: Int) = pad + i * (gap + tabW) + tabW / 2f

    // Follow `selected`: first layout snaps onto the tab (no fly-in), later
    // changes spring in. Skipped while the finger owns the blob.
    LaunchedEffect(selected, tabW) {
        // Runs again once tabW is measured, because tabW is a key.
        if (tabW <= 0f) return@LaunchedEffect
        if (!laidOut) {
            // laidOut flips only after this snap, so the first visible position is already on the
            // tab.
            animX.snapTo(center(selected))
            laidOut = true
            animColor.snapTo(colors[selected])
        } else if (!isDragging) {
            // A new selected or tabW cancels this spring and starts one toward the new target.
            animX.animateTo(center(selected), spring(dampingRatio = 0.55f, stiffness = 260f))
        }
    }
    // Blend the pill's color toward the selected tab — skipped while dragging,
    // where the nearest tab drives the color instead.
    LaunchedEffect(selected, colors) {
        // Also restarts when the colors list changes, not only the selection.
        if (!isDragging) animColor.animateTo(colors[selected], tween(280))
    }

    // Nearest tab to the blob's live position (drives dragging-time highlight).
    val nearest = if (tabW > 0f)
        ((animX.value - pad - tabW / 2f) / (tabW + gap)).roundToInt().coerceIn(0, n - 1) else selected
    // live tab -> live color while dragging
    LaunchedEffect(nearest, isDragging) {
        // nearest changes with every frame of animX, but this effect restarts only when the index
        // itself changes.
        if (isDragging) animColor.animateTo(colors[nearest], tween(160))
    }

    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(TayfColors.panel.copy(alpha = 0.88f))
                .border(1.dp, TayfColors.line, shape)
                .padding(4.dp)
                .onSizeChanged { rowWidth.floatValue = it.width.toFloat() }
                .drawBehind {
                    // Skips drawing until the row is measured, since every size here comes from
                    // tabW.
                    if (tabW <= 0f) return@drawBehind
                    val c = animColor.value
                    val vel = animX.velocity                     // px/sec
                    // ---- stretchy blob: grows wider and flatter with speed ----
                    val stretch = (kotlin.math.abs(vel) / (2600f * density)).coerceIn(0f, 1f)
                    // The phase follows position, not time, so a blob at rest holds a fixed shape.
                    // It advances one radian per 22dp of travel.
                    val wobble = animX.value / (22f * density)   // surface-ripple phase
                    val cx = animX.value
                    val cy = size.height / 2f
                    // The cap at 0.88 of the height keeps wide tabs from giving a long flat bar at
                    // rest.
                    val baseW = minOf(tabW * 0.84f, size.height * 0.88f) // resting pill metrics
                    // stretch reaches 1 at 2600dp/s. At that speed the blob is 1.38x wider and its
                    // height drops to 0.84 * 0.84 ≈ 0.71 of the row.
                    val w = baseW * (1f + stretch * 0.38f)
                    val h = size.height * 0.84f * (1f - stretch * 0.16f)
                    // ---- soft outward glow (the "liquid" halo) ----
                    drawCircle(
                        Brush.radialGradient(
                            listOf(c.copy(alpha = 0.55f), c.copy(alpha = 0.18f),
                                Color.Transparent),
                            center = Offset(cx, cy), radius = w * 1.15f,
                        ),
                        radius = w * 1.15f, center = Offset(cx, cy),
                    )
                    // ---- wobbly blob path (surface tension via sine-displaced
                    // anchors, Catmull-Rom → cubic smoothing) ----
                    val pts = BLOB_PTS.mapIndexed { k, (px, py) ->
                        val f = 1f + 0.035f * sin(wobble + k * 1.9f)
                        // f stays within 0.965 to 1.035, so the wobble never moves a point more
                        // than 3.5% off the base outline.
                        Offset(cx + px * (w / 2f) * f, cy + py * (h / 2f) * f)
                    }
                    val blob = androidx.compose.ui.graphics.Path().apply {
                        moveTo(pts[0].x, pts[0].y)
                        val pc = pts.size
                        // Runs pc segments. The last one ends back on pts[0], so close() adds no
                        // visible edge.
                        for (i in 0 until pc) {
                            // Catmull-Rom to cubic Bezier: the controls are p1 + (p2 - p0) / 6 and
                            // p2 - (p3 - p1) / 6. Adding pc before the modulo keeps index i - 1
                            // non-negative when i is 0.
                            val p0 = pts[(i - 1 + pc) % pc]
                            val p1 = pts[i]; val p2 = pts[(i + 1) % pc]
                            val p3 = pts[(i + 2) % pc]
                            cubicTo(
                                p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
                                p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f,
                                p2.x, p2.y,
                            )
                        }
                        close()
                    }
                    drawPath(
                        blob,
                        Brush.linearGradient(
                            listOf(c, lerp(c, Color.White, 0.24f)),
                            Offset(cx - w / 2f, cy - h / 2f),
                            Offset(cx + w / 2f, cy + h / 2f),
                        ),
                    )
                }
                .pointerInput(tabW) {
                    var dragStartX = 0f
                    // Keyed on tabW, so the handlers are rebuilt with the new width after each
                    // measure. The drag math reads tabW from that closure.
                    detectHorizontalDragGestures(
                        onDragStart = { _ ->
                            isDragging = true
                            dragStartX = animX.value
                        },
                        onDragEnd = {
                            isDragging = false
                            val target = ((animX.value - pad - tabW / 2f) / (tabW + gap))
                                .roundToInt().coerceIn(0, n - 1)
                            onTab(target)
                            scope.launch {
                                // onTab runs before the spring starts, so the parent's selection
                                // already matches the target.
                                animX.animateTo(center(target),
                                    spring(dampingRatio = 0.55f, stiffness = 260f))
                            }
                        },
                        onDragCancel = {
                            isDragging = false
                            scope.launch {
                                // A cancelled drag returns to the current selection without
                                // calling onTab.
                                animX.animateTo(center(currentSelected),
                                    spring(dampingRatio = 0.55f, stiffness = 260f))
                            }
                        },
                        onHorizontalDrag = { change, delta ->
                            change.consume()
                            val nx = (animX.value + delta).coerceIn(center(0), center(n - 1))
                            scope.launch { animX.snapTo(nx) }
                        },
                    )
                },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEachIndexed { i, _ ->
                // While dragging highlight the tab under the blob; otherwise
                // highlight `selected`.
                val active = if (isDragging) nearest == i else selected == i
                // weight(1f) gives every tab the same width, which tabW relies on.
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(36.dp)).clickable { onTab(i) }
                        .testTag("nav-tab-$i").padding(horizontal = 2.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val iconTint = if (active) Color.White else TayfColors.muted
                    Icon(
                        painterResource(icons[i]),
                        null,
                        Modifier.size(22.dp),
                        tint = iconTint,
                    )
                    // One ellipsized line keeps long labels from growing the bar's height.
                    Text(
                        labels[i], color = iconTint, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
