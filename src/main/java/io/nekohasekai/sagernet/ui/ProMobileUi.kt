/*
 * Colours and code-drawn shapes of the service screens: rounded cards, the connect circle and
 * small glyph icons, sized in dp.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

object ProMobileUi {
    val green = 0xFF07844A.toInt()
    val ink = 0xFF20392D.toInt()
    val muted = 0xFF79867F.toInt()
    val line = 0xFFDFE8E2.toInt()
    private val glyphs = mapOf("power" to "⏻", "stop-billing" to "■", "settings" to "⚙", "server" to "☰", "wallet" to "¥")

    private fun dp(ctx: Context, value: Int) = (value * ctx.resources.displayMetrics.density).toInt()

    fun card(ctx: Context, color: Int = Color.WHITE, radiusDp: Int = 12, stroke: Int = line) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(ctx, radiusDp).toFloat(); setStroke(dp(ctx, 1), stroke)
    }

    // Filled green while connected, white with a green ring otherwise.
    fun circle(ctx: Context, connected: Boolean) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(if (connected) green else Color.WHITE); setStroke(dp(ctx, 3), green)
    }

    fun icon(ctx: Context, name: String, color: Int, sizeDp: Int): Drawable = object : Drawable() {
        private val size = dp(ctx, sizeDp)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textAlign = Paint.Align.CENTER; textSize = size * 0.8f }
        override fun draw(canvas: Canvas) {
            canvas.drawText(glyphs[name].orEmpty(), bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint)
        }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
        override fun getOpacity() = PixelFormat.TRANSLUCENT
        override fun getIntrinsicWidth() = size
        override fun getIntrinsicHeight() = size
    }

    // Puts the named icon before the text.
    fun decorate(view: TextView, icon: String, color: Int = green, sizeDp: Int = 16) {
        val drawable = this.icon(view.context, icon, color, sizeDp).apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
        view.setCompoundDrawablesRelative(drawable, null, null, null)
    }
}
