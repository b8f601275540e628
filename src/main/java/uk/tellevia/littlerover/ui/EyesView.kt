/*
 * Draws two animated pixel-grid eyes on a black background and keeps repainting them about every
 * 33 ms while the view is attached and visible. Callers set mood, speaking and look. Each frame
 * reads those fields with the uptime clock. Mood picks the colour and which cells of each 11 x 13
 * grid are lit. Speaking adds a faster bob and a vertical pulse, and look shifts both eyes
 * sideways. The alive flag, set by the window callbacks, decides whether the frame schedules the
 * next one.
 */
package uk.tellevia.littlerover.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import uk.tellevia.littlerover.core.Mood

class EyesView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var alive = true
    var mood: Mood = Mood.CURIOUS
    var speaking: Boolean = false
    /**
     * Sideways eye offset in steps of 1.8 cell sizes, so look = 1 moves both eyes 1.8·s to the
     * right.
     */
    var look: Float = 0f

    init {
        setBackgroundColor(Color.BLACK)
        contentDescription = "Two expressive robot eyes. Hold to open controls. Touch with two fingers to stop."
        isFocusable = true
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); alive = true; invalidate() }
    override fun onDetachedFromWindow() { alive = false; super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility); alive = visibility == VISIBLE; if (alive) invalidate()
    }
    override fun performClick(): Boolean { super.performClick(); return true }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val t = SystemClock.uptimeMillis() / 1000.0
        // s is one cell's size, chosen so 38 cells fit across and 22 down; a 760 x 330 view gives
        // min(20, 15) = 15.
        val s = min(width / 38f, height / 22f)
        val gap = s * .07f
        // The blink factor is floored at 0.09, so a closed eye still shows a thin line instead of
        // vanishing.
        val cycle = t % 5.3
        // Eyes close over 0.1 s and reopen over the next 0.1 s, once every 5.3 s
        val blink = (if (cycle < .1) 1.0 - cycle / .1 else if (cycle < .2) (cycle - .1) / .1 else 1.0).toFloat().coerceAtLeast(.09f)
        val scared = if (mood == Mood.SCARED) sin(t * 38).toFloat() * s * .18f else 0f
        val bob = (if (speaking) sin(t * 13).toFloat() * s * .22f else sin(t * 1.3).toFloat() * s * .1f)
        val breathe = if (speaking) (1 + sin(t * 13) * .06).toFloat() else 1f
        val ink = when (mood) { Mood.SURPRISED, Mood.SCARED, Mood.SLEEPY -> Color.rgb(255,215,130); Mood.ANGRY -> Color.rgb(255,121,118); Mood.LOVE, Mood.SHY -> Color.rgb(255,147,179); else -> Color.rgb(121,240,208) }
        paint.color = ink
        for (side in 0..1) {
            canvas.save()
            // Eyes sit 9 cells either side of centre; SCARED adds a fast sideways jitter.
            val cx = width * .5f + (if (side == 0) -1 else 1) * s * 9f + look * s * 1.8f + scared
            canvas.translate(cx, height * .5f + bob)
            // Scaling after the translate squashes each eye about its own centre.
            canvas.scale(1f, blink * breathe)
            // Each eye is an 11 x 13 grid of square pixels centred on the origin
            for (gy in 0 until 13) for (gx in 0 until 11) {
                val x = gx - 5f; val y = gy - 6f
                // Cuts corner cells to round the grid: cells with |x| > 3 and |y| > 4, or |x| > 4
                // and |y| > 3, so (5, 6) and (4, 5) are dropped.
                val oval = abs(x) > 3f && abs(y) > 4f || abs(x) > 4f && abs(y) > 3f
                val on = when (mood) {
                    Mood.HAPPY, Mood.HELPFUL -> abs(y - (-3f + abs(x) * .72f)) < 1.7f && abs(x) < 5f
                    // Flipping x by side mirrors the slant, so the two eyes stay symmetric.
                    Mood.BRATTY -> !oval && y > (if (side==0) x else -x) * .7f - 2 && y < 5
                    Mood.SAD -> !oval && y > (if (side==0) x else -x) * .6f && y < 5
                    Mood.ANGRY -> !oval && y > (if (side==0) -x else x) * .7f - 2 && y < 4
                    Mood.SCARED -> abs(x) < 3 && !oval
                    // Heart curve: (a^2 + b^2 - 1)^3 - a^2 * b^3 <= 0
                    Mood.LOVE -> { val a=x/5f; val b=-(y-.4f)/5.5f; (a*a+b*b-1).pow(3)-a*a*b.pow(3)<=0 }
                    Mood.SURPRISED -> x*x/20+y*y/30 < 1 && x*x/5+y*y/11 > 1
                    Mood.SLEEPY -> abs(x) < 5 && abs(y-2) < 1.3
                    Mood.SHY -> abs(x) < 5 && abs(y-1) < 2
                    Mood.THINKING -> !oval && y > (if (side==0) -1 else -4) && y < 4
                    else -> !oval
                }
                // Each square is inset by gap (7% of s) on every side, leaving dark seams between
                // cells.
                if (on) canvas.drawRect(x * s - .5f * s + gap, y * s - .5f * s + gap, x * s + .5f * s - gap, y * s + .5f * s - gap, paint)
            }
            canvas.restore()
        }
        // The loop stops when the view is detached or hidden; onAttachedToWindow and
        // onWindowVisibilityChanged restart it through invalidate.
        if (alive && isShown) postInvalidateDelayed(33)
    }
}
