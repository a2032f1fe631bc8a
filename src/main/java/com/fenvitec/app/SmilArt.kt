/*
 * Parses SVG-style XML with SMIL animate and animateTransform children into a tree of El nodes,
 * caches it per raw resource id, and paints it onto an Android Canvas at a given time in seconds.
 * drawDoc fits the viewBox inside a box, drawCover fills the box, and drawNode draws unscaled;
 * each sets curDefs before walking the tree, because gradient lookups read it. SmilArtView feeds
 * drawDoc a time taken from the Compose frame clock unless a fixed time is given.
 */
package com.fenvitec.app

import android.content.Context
import android.graphics.Canvas
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.core.graphics.PathParser
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** Aspect-fill: scale to cover the box, center horizontally, clip.
 * [alignY] places the vertical overflow (0 = top, 1 = bottom). */
fun SmilArt.drawCover(c: Canvas, doc: SmilArt.Doc, w: Float, h: Float, alignY: Float) {
    // Cover scaling takes the larger ratio. With w=300, h=200 and a 150×150 viewBox, s=max(2,
    // 1.33)=2, so the content is 300×300, x offset 0 and y offset -100×alignY.
    val s = maxOf(w / doc.vbW, h / doc.vbH)
    val save = c.save()
    c.clipRect(0f, 0f, w, h)
    c.translate((w - doc.vbW * s) / 2f,
        (h - doc.vbH * s) * alignY)
    c.scale(s, s)
    // No time is passed, so every animation here is evaluated at t=0.
    drawNode(c, doc)
    c.restoreToCount(save)
}

// ---- Compose bridge: animation time is driven by withFrameNanos. ----

@Composable
fun SmilArtView(res: Int, modifier: Modifier = Modifier, fixedTime: Float? = null) {
    val context = LocalContext.current
    // The parsed document is recomputed only when res changes; load also caches it across
    // compositions.
    val doc = remember(res) { SmilArt.load(context, res) }
    val t = remember { mutableFloatStateOf(fixedTime ?: 0f) }
    // With a fixed time the frame loop never starts and that time is used on every draw.
    if (fixedTime == null) {
        // Keyed on res, so a new resource restarts the clock at zero; the loop ends only when the
        // effect is cancelled.
        LaunchedEffect(res) {
            val start = withFrameNanosCompat()
            while (true) {
                val now = withFrameNanosCompat()
                // Elapsed seconds since the first frame, e.g. 1.5e9 ns gives 1.5.
                t.floatValue = ((now - start) / 1_000_000_000f)
            }
        }
    }
    // Reading t.floatValue inside the draw block makes each frame's update redraw the canvas.
    Canvas(modifier) {
        SmilArt.drawDoc(drawContext.canvas.nativeCanvas, doc, fixedTime ?: t.floatValue,
            size.width, size.height)
    }
}

/**
 * Suspends until the next frame and returns that frame's time in nanoseconds.
 */
private suspend fun withFrameNanosCompat(): Long = withFrameNanos { it }

object SmilArt {
    /**
     * One parsed animation: target attribute, optional transform type, keyframe strings, optional
     * key times, duration in seconds, and whether values jump instead of blending.
     */
    class Anim(val attr: String, val type: String?, val values: List<String>,
               val keyTimes: List<Float>?, val dur: Float, val discrete: Boolean)
    class El(val tag: String, val attrs: Map<String, String>,
             val kids: List<El>, val anims: List<Anim>)
    class Doc(val vbW: Float, val vbH: Float, val root: El,
              val defs: Map<String, El> = emptyMap())

    // Elements by id of the document currently being drawn, used to resolve gradient references.
    private var curDefs: Map<String, El> = emptyMap()

    /**
     * Entries are added by load and never removed.
     */
    private val cache = HashMap<Int, Doc>() 

    fun load(ctx: Context, resId: Int): Doc = cache.getOrPut(resId) {
        parse(ctx.resources.openRawResource(resId).bufferedReader().use { it.readText() })
    }

    /**
     * Only the width and height of the viewBox are kept; its min-x and min-y are ignored. A blank
     * viewBox becomes 150×150.
     */
    fun parse(xml: String): Doc {
        val el = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(xml))).documentElement
        val vb = el.getAttribute("viewBox").ifBlank { "0 0 150 150" }
            .trim().split(Regex("[ ,]+")).map { it.toFloat() }
        val root = conv(el)
        // Depth-first walk of the whole tree; an id seen twice keeps the later element.
        val defs = HashMap<String, El>().also { m ->
            fun walk(n: El) {
                n.attrs["id"]?.let { m[it] = n }
                n.kids.forEach { walk(it) }
            }
            walk(root)
        }
        return Doc(vb[2], vb[3], root, defs)
    }

    private fun conv(e: Element): El {
        val attrs = (0 until e.attributes.length).associate {
            val n = e.attributes.item(it); n.nodeName to n.nodeValue
        }
        val kids = ArrayList<El>()
        val anims = ArrayList<Anim>()
        for (i in 0 until e.childNodes.length) {
            // Text and comment nodes are skipped.
            val n = e.childNodes.item(i) as? Element ?: continue
            if (n.tagName == "animate" || n.tagName == "animateTransform") {
                // Animation children are stored on their parent instead of as drawable kids. A dur
                // of "2s" becomes 2, and a missing or unparsable dur becomes 1.
                anims += Anim(
                    n.getAttribute("attributeName"),
                    n.getAttribute("type").ifBlank { null },
                    n.getAttribute("values").split(";").map { it.trim() },
                    n.getAttribute("keyTimes").ifBlank { null }
                        ?.split(";")?.map { it.trim().toFloat() },
                    n.getAttribute("dur").removeSuffix("s").toFloatOrNull() ?: 1f,
                    n.getAttribute("calcMode") == "discrete")
            } else kids += conv(n)
        }
        return El(e.tagName, attrs, kids, anims)
    }

    /**
     * Matches plain, signed, leading-dot and exponent numbers, such as "-3", ".5" and "1e-2".
     */
    private val num = Regex("-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

    // Interpolates every number of the current keyframe value towards the next one.
    private fun valueAt(a: Anim, t: Float): String {
        // Example: values "0;10;0", no keyTimes, dur 2, t=1.5 gives frac 0.75, key times [0, 0.5,
        // 1], i=1, span 0.5, f=0.5, so 10 blends halfway to 0 and "5.0" is returned.
        val n = a.values.size
        if (n == 1) return a.values[0]
        val frac = ((t % a.dur) / a.dur).coerceIn(0f, 1f)
        val kt = a.keyTimes ?: List(n) { it.toFloat() / (n - 1) }
        var i = 0
        // Stopping at n-2 keeps i+1 a valid index.
        while (i < n - 2 && frac >= kt[i + 1]) i++
        if (a.discrete) return a.values[i]
        val span = (kt[i + 1] - kt[i]).let { if (it > 0f) it else 1f }
        val f = ((frac - kt[i]) / span).coerceIn(0f, 1f)
        val from = a.values[i]; val to = a.values[i + 1]
        val fn = num.findAll(from).map { it.value.toFloat() }.toList()
        val tn = num.findAll(to).map { it.value.toFloat() }.toList()
        // Keyframes with differing number counts, or none, are not blended and hold the current
        // frame.
        if (fn.size != tn.size || fn.isEmpty()) return from
        var k = 0
        // Each number is replaced in order, so the surrounding text such as commas or units is
        // kept.
        return num.replace(from) { (fn[k] + (tn[k] - fn[k]) * f).toString().also { k++ } }
    }

    private fun color(s: String?): Int? = when {
        s == null || s == "none" -> null
        s.startsWith("#") -> {
            val h = s.substring(1)
            // Three-digit hex is doubled, so "#abc" becomes "#aabbcc".
            Color.parseColor(if (h.length == 3) "#" + h.map { "$it$it" }.joinToString("") else s)
        }
        // Only these two colour names are known; any other name yields null, and drawPaint then
        // draws nothing for it.
        s == "white" -> Color.WHITE
        s == "black" -> Color.BLACK
        else -> null
    }

    /**
     * The last animation of an attribute wins over the static value.
     */
    private fun attrAt(el: El, name: String, t: Float): String? =
        el.anims.lastOrNull { it.attr == name }?.let { valueAt(it, t) } ?: el.attrs[name]

    private fun applyTransform(c: Canvas, spec: String) {
        // Only translate, scale and rotate are applied, in text order; other transform functions
        // do not match.
        for (m in Regex("(translate|scale|rotate)\\(([^)]*)\\)").findAll(spec)) {
            applyOne(c, m.groupValues[1], num.findAll(m.groupValues[2])
                .map { it.value.toFloat() }.toList())
        }
    }

    private fun applyOne(c: Canvas, type: String, v: List<Float>) = when (type) {
        "translate" -> c.translate(v.getOrElse(0) { 0f }, v.getOrElse(1) { 0f })
        "scale" -> c.scale(v.getOrElse(0) { 1f }, v.getOrElse(1) { v.getOrElse(0) { 1f } })
        "rotate" -> if (v.size >= 3) c.rotate(v[0], v[1], v[2])
                    else c.rotate(v.getOrElse(0) { 0f })
        else -> Unit
    }

    private class PaintState(val fill: String?, val stroke: String?,
                              val strokeWidth: Float, val cap: Paint.Cap,
                              val join: Paint.Join, val opacity: Float)
/**
 * Draws in raw viewBox units with no fitting, starting from black fill, no stroke and width 1.
 */
fun drawNode(c: Canvas, doc: Doc, t: Float = 0f) {
        curDefs = doc.defs
        draw(c, doc.root, t, PaintState("#000000", null, 1f, Paint.Cap.BUTT, Paint.Join.MITER, 1f))
    }


    private fun draw(c: Canvas, el: El, t: Float, p: PaintState) {
        // Fill, stroke and width are inherited unless set or animated here. Line cap and join are
        // read only from static attributes. Opacity multiplies down the tree, so 0.5 inside 0.5
        // gives 0.25.
        val st = PaintState(
            attrAt(el, "fill", t) ?: p.fill,
            attrAt(el, "stroke", t) ?: p.stroke,
            attrAt(el, "stroke-width", t)?.toFloatOrNull() ?: p.strokeWidth,
            when (el.attrs["stroke-linecap"]) { "round" -> Paint.Cap.ROUND;
                "square" -> Paint.Cap.SQUARE; null -> p.cap; else -> Paint.Cap.BUTT },
            when (el.attrs["stroke-linejoin"]) { "round" -> Paint.Join.ROUND;
                "bevel" -> Paint.Join.BEVEL; null -> p.join; else -> Paint.Join.MITER },
            p.opacity * (attrAt(el, "opacity", t)?.toFloatOrNull() ?: 1f))

        // Saving here scopes this element's transforms to its own subtree.
        val save = c.save()
        el.attrs["transform"]?.let { applyTransform(c, it) }
        // Animated transforms are applied after the static one; a missing type counts as
        // translate.
        for (a in el.anims) if (a.attr == "transform") {
            applyOne(c, a.type ?: "translate", num.findAll(valueAt(a, t))
                .map { it.value.toFloat() }.toList())
        }
        // A null paint means that pass is skipped.
        val fillPaint = drawPaint(st, el, t, true)
        val strokePaint = drawPaint(st, el, t, false)
        el.attrs["stroke-dasharray"]?.let { d ->
            val iv = num.findAll(d).map { it.value.toFloat() }.toList().toFloatArray()
            // Fewer than two dash numbers leave the stroke solid.
            if (iv.size >= 2) strokePaint?.pathEffect = DashPathEffect(iv, 0f)
        }
        // A missing or unparsable geometry attribute reads as 0.
        fun attrFloat(name: String) = attrAt(el, name, t)?.toFloatOrNull() ?: 0f
        when (el.tag) {
            "path" -> {
                // Path data that fails to parse skips only this shape; its children are still
                // drawn.
                val path = try { PathParser.createPathFromPathData(attrAt(el, "d", t) ?: "") }
                           catch (e: Exception) { null }
                if (path != null) {
                    fillPaint?.let { c.drawPath(path, it) }
                    strokePaint?.let { c.drawPath(path, it) }
                }
            }
            "circle" -> {
                fillPaint?.let { c.drawCircle(attrFloat("cx"), attrFloat("cy"), attrFloat("r"), it) }
                strokePaint?.let { c.drawCircle(attrFloat("cx"), attrFloat("cy"), attrFloat("r"), it) }
            }
            "ellipse" -> {
                val oval = android.graphics.RectF(attrFloat("cx") - attrFloat("rx"),
                    attrFloat("cy") - attrFloat("ry"), attrFloat("cx") + attrFloat("rx"),
                    attrFloat("cy") + attrFloat("ry"))
                fillPaint?.let { c.drawOval(oval, it) }
                strokePaint?.let { c.drawOval(oval, it) }
            }
            "rect" -> {
                val r = android.graphics.RectF(attrFloat("x"), attrFloat("y"),
                    attrFloat("x") + attrFloat("width"), attrFloat("y") + attrFloat("height"))
                // ry falls back to rx only when no static ry attribute exists.
                val rx = attrFloat("rx"); val ry = if (el.attrs.containsKey("ry")) attrFloat("ry") else rx
                fillPaint?.let { c.drawRoundRect(r, rx, ry, it) }
                strokePaint?.let { c.drawRoundRect(r, rx, ry, it) }
            }
            "line" -> {
                // Lines have no interior, so only the stroke is drawn.
                strokePaint?.let {
                    c.drawLine(attrFloat("x1"), attrFloat("y1"), attrFloat("x2"), attrFloat("y2"), it)
                }
            }
        }
        // Children of defs are reached only through url references.
        if (el.tag != "defs") el.kids.forEach { draw(c, it, t, st) }
        c.restoreToCount(save)
    }

    /**
     * Only circles, ellipses and rects have bounds; other tags get an empty rect at the origin.
     */
    private fun boundsOf(el: El, t: Float): android.graphics.RectF {
        fun f(n: String) = attrAt(el, n, t)?.toFloatOrNull() ?: 0f
        return when (el.tag) {
            "circle" -> android.graphics.RectF(f("cx") - f("r"), f("cy") - f("r"), f("cx") + f("r"), f("cy") + f("r"))
            "ellipse" -> android.graphics.RectF(f("cx") - f("rx"), f("cy") - f("ry"), f("cx") + f("rx"), f("cy") + f("ry"))
            "rect" -> android.graphics.RectF(f("x"), f("y"), f("x") + f("width"), f("y") + f("height"))
            else -> android.graphics.RectF()
        }
    }

    // Builds a shader for a "url(#id)" reference, scaled to the element's bounding box.
    private fun gradient(el: El, t: Float, ref: String): Shader? {
        // An id missing from curDefs returns null, and the fill is then not drawn.
        val g = curDefs[ref.removePrefix("url(#").removeSuffix(")")] ?: return null
        val stops = g.kids.filter { it.tag == "stop" }
        if (stops.isEmpty()) return null
        val colors = IntArray(stops.size) { i ->
            val a = (color(stops[i].attrs["stop-color"]) ?: 0) and 0xFFFFFF
            val op = stops[i].attrs["stop-opacity"]?.toFloatOrNull() ?: 1f
            ((op * 255).toInt().coerceIn(0, 255) shl 24) or a
        }
        val offsets = FloatArray(stops.size) { i ->
            stops[i].attrs["offset"]?.toFloatOrNull() ?: (i / (stops.size - 1f).coerceAtLeast(1f))
        }
        // Gradient coordinates are fractions of the element's bounds; values that do not parse as
        // floats use the default.
        fun gf(a: String, d: Float) = g.attrs[a]?.toFloatOrNull() ?: d
        val b = boundsOf(el, t)
        return if (g.tag == "radialGradient") {
            // Radius scales with the longer side, so with r=0.5 a 20×10 rect gets 10.
            val rr = gf("r", 0.5f) * maxOf(b.width(), b.height())
            RadialGradient(b.left + gf("cx", 0.5f) * b.width(), b.top + gf("cy", 0.5f) * b.height(),
                rr, colors, offsets, Shader.TileMode.CLAMP)
        } else {
            // The defaults run left to right along the top edge of the bounds.
            LinearGradient(b.left + gf("x1", 0f) * b.width(), b.top + gf("y1", 0f) * b.height(),
                b.left + gf("x2", 1f) * b.width(), b.top + gf("y2", 0f) * b.height(),
                colors, offsets, Shader.TileMode.CLAMP)
        }
    }

    private fun drawPaint(st: PaintState, el: El, t: Float, fill: Boolean): Paint? {
        // Gradient references are resolved only for fills.
        val ref = if (fill) st.fill else null
        if (ref != null && ref.startsWith("url(#")) {
            val sh = gradient(el, t, ref) ?: return null
            return Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                shader = sh
                // The paint alpha scales the shader by the inherited opacity and fill-opacity.
                alpha = (255 * st.opacity * (el.attrs["fill-opacity"]?.toFloatOrNull() ?: 1f))
                    .toInt().coerceIn(0, 255)
            }
        }
        val name = if (fill) (st.fill ?: "#000000") else st.stroke
        // "none" or an unknown colour means nothing is drawn for this pass.
        val col = color(name) ?: return null
        val opacity = (if (fill) el.attrs["fill-opacity"] else el.attrs["stroke-opacity"])
            ?.toFloatOrNull() ?: 1f
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = col
            // Opaque colour, opacity 0.5 and fill-opacity 0.5 give alpha 63; fill-opacity and
            // stroke-opacity apply only to their own element.
            alpha = (Color.alpha(col) * st.opacity * opacity).toInt().coerceIn(0, 255)
            if (fill) { style = Paint.Style.FILL }
            else { style = Paint.Style.STROKE; strokeWidth = st.strokeWidth
                   strokeCap = st.cap; strokeJoin = st.join }
        }
    }

    fun drawDoc(c: Canvas, doc: Doc, t: Float, w: Float, h: Float) {
        curDefs = doc.defs
        // Contain scaling takes the smaller ratio. For w=300, h=200 and a 150×150 viewBox, s=1.33,
        // content is 200×200 and is offset by 50 in x and 0 in y.
        val s = minOf(w / doc.vbW, h / doc.vbH)
        val save = c.save()
        c.translate((w - doc.vbW * s) / 2f, (h - doc.vbH * s) / 2f)
        c.scale(s, s)
        draw(c, doc.root, t, PaintState("#000000", null, 1f, Paint.Cap.BUTT, Paint.Join.MITER, 1f))
        c.restoreToCount(save)
    }
}
