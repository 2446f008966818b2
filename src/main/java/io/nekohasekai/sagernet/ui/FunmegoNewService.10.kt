/*
 * Builds and shows the purchase dialog, where the user picks a billing mode and, for reserved
 * mode, an hour count between 12 and 750. The text field, the slider and the preset buttons all
 * write the shared `hours` field and then call `updatePurchase`. That call runs the local
 * `update()`, which redraws every control from `selectedMode`, `hours`, `data`, `working`,
 * `message`, `purchaseProgress` and the `pending_order` preference. `updatePurchase` is set before
 * the dialog is shown and cleared when it is dismissed, so outside callers can redraw the dialog
 * only while it is open.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

class FunmegoNewService(private val ctx: Context, private val prefs: SharedPreferences) {
    private var data: JSONObject? = null
    private var purchase: AlertDialog? = null
    /**
     * Set only while the purchase dialog exists, so `updatePurchase?.invoke()` does nothing when
     * no dialog is showing.
     */
    var updatePurchase: (() -> Unit)? = null
    /**
     * While true, `update()` disables every input and the action button and shows the spinner; the
     * preset buttons also ignore clicks.
     */
    var working = false
    var message = ""
    
    /**
     * A non-empty value is shown ahead of `message`, and the dialog cannot be cancelled while it
     * is set.
     */
    private var purchaseProgress = ""
    private var selectedMode = ""
    private var hours = 24

    private fun openPurchase() {
        // Shrinks the subtitle to 82% size; the span starts at `title.length + 1` to skip the
        // title and the newline, so for "ab" and "cd" it covers only "cd".
        fun modeText(title: String, subtitle: String) = SpannableString("$title\n$subtitle").also { it.setSpan(RelativeSizeSpan(0.82f), title.length + 1, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

        NewServiceLog.event(ctx, "modal.purchase.open")
        // Mode and hours are reset on every open, so earlier choices do not carry over.
        selectedMode = "flex"
        hours = 24
        val body = column()
        
        val row = row()
        // This subtitle is rewritten in `update()` from the price payload's `flex_billing` value.
        val fb = button("") { selectedMode = "flex"; updatePurchase?.invoke() }.apply { text = modeText("自由计时", "按小时预付"); textSize = 14f; minimumHeight = dp(56); setPadding(dp(10), dp(9), dp(10), dp(9)) }
        val rb = button("") { selectedMode = "reserved"; updatePurchase?.invoke() }.apply { text = modeText("包时间", "12小时起"); textSize = 14f; minimumHeight = dp(56); setPadding(dp(10), dp(9), dp(10), dp(9)) }
        row.addView(fb, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
        row.addView(rb, LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(row)
        
        val modeProgress = ProgressBar(ctx)
        body.addView(modeProgress, LinearLayout.LayoutParams(dp(24), dp(24)).apply { gravity = Gravity.CENTER; topMargin = dp(8) })
        
        // Duration Editor (Reserved section)
        val reservedPanel = column().apply { visibility = View.GONE }
        val timeRow = row()
        timeRow.addView(label("使用时长", 13f, true), LinearLayout.LayoutParams(0, -2, 1f))
        
        val hoursInput = EditText(ctx).apply { 
            inputType = InputType.TYPE_CLASS_NUMBER
            isSingleLine = true
            setText("24")
            hint = "12—750"
            textSize = 15f
            gravity = Gravity.CENTER
            background = ProMobileUi.card(ctx, Color.WHITE, 8)
            setPadding(dp(6), dp(4), dp(6), dp(4))
        }
        timeRow.addView(hoursInput, LinearLayout.LayoutParams(dp(82), dp(42)))
        timeRow.addView(label("小时", 12f).apply { setTextColor(ProMobileUi.muted) }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(7) })
        reservedPanel.addView(timeRow)
        
        val slider = SeekBar(ctx).apply {
            // Progress runs from 0 to 738 and maps to 12 to 750 hours through `hours = 12 +
            // progress`; the start value of 12 matches the default of 24 hours.
            max = 750 - 12
            progress = 12
            progressTintList = android.content.res.ColorStateList.valueOf(ProMobileUi.green)
            thumbTintList = android.content.res.ColorStateList.valueOf(ProMobileUi.green)
        }
        reservedPanel.addView(slider, LinearLayout.LayoutParams(-1, dp(34)).apply { topMargin = dp(4) })
        
        val timeButtons = mutableListOf<Pair<Int, Button>>()
        for (items in listOf(12, 24, 72, 168, 336, 750).chunked(3)) {
            val r = row()
            items.forEachIndexed { i, value ->
                val labelText = if (value == 750) "包月" else if (value < 72) "${value}小时" else "${value / 24}天"
                val b = button(labelText) {
                    if (working) return@button
                    hours = value
                    hoursInput.setText(value.toString())
                    // The slider is moved in code, so its listener gets `fromUser == false` and
                    // does not write `hours` a second time.
                    slider.progress = value - 12
                    updatePurchase?.invoke()
                }.apply {
                    textSize = 12f
                    setPadding(dp(4), dp(6), dp(4), dp(6))
                    minimumHeight = dp(38)
                }
                timeButtons += value to b
                // `chunked(3)` gives two rows of three, so only the first two buttons in each row
                // get an end margin.
                r.addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i < 2) marginEnd = dp(6) })
            }
            reservedPanel.addView(r, sectionParams(6))
        }
        body.addView(reservedPanel, sectionParams(12))
        
        // Price panel
        val pricePanel = column().apply { background = ProMobileUi.card(ctx, 0xFFF2F9F5.toInt(), 12, 0xFFDEEDE3.toInt()); setPadding(dp(14), dp(13), dp(14), dp(13)) }
        val priceLabel = label("自由计时单价", 12f).apply { setTextColor(ProMobileUi.muted) }
        val priceMajor = label("正在加载价格…", 23f, true).apply { setTextColor(ProMobileUi.green) }
        val priceMinor = label("", 12f).apply { setTextColor(ProMobileUi.muted) }
        pricePanel.addView(priceLabel); pricePanel.addView(priceMajor, sectionParams(5)); pricePanel.addView(priceMinor, sectionParams(3))
        body.addView(pricePanel, sectionParams(12))
        
        val infoNote = label("", 11f).apply { setTextColor(ProMobileUi.muted); setLineSpacing(dp(2).toFloat(), 1f) }
        body.addView(infoNote, sectionParams(8))
        
        slider.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                // Only moves made by the user are handled; moves made in code would otherwise
                // reset the text field and redraw again.
                if (fromUser) {
                    hours = 12 + progress
                    hoursInput.setText(hours.toString())
                    updatePurchase?.invoke()
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        hoursInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // The typed value is committed when the field loses focus: "1000" becomes 750, "5"
                // becomes 12, and empty or non-numeric text becomes 12.
                val inputVal = hoursInput.text.toString().toIntOrNull()?.coerceIn(12, 750) ?: 12
                hours = inputVal
                hoursInput.setText(hours.toString())
                slider.progress = hours - 12
                updatePurchase?.invoke()
            }
        }
        
        // Action Button
        val action = button("开通权益") { 
            // Clearing focus runs the focus listener first, so a typed but uncommitted hour count
            // reaches `hours` before `directOpen()`.
            hoursInput.clearFocus()
            directOpen() 
        }.apply { setBackgroundTintList(null); background = bg(ProMobileUi.green, ProMobileUi.green, 10); setTextColor(Color.WHITE); textSize = 15f }
        body.addView(action, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
        
        val statusLabel = label("", 12f, true).apply { 
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            gravity = Gravity.CENTER
            visibility = View.GONE 
        }
        body.addView(statusLabel, sectionParams(8))
        
        body.addView(label("美元结算 · 人民币仅供参考", 10f).apply { gravity = Gravity.CENTER; setTextColor(ProMobileUi.muted) }, sectionParams(8))

        fun update() {
            val payload = data?.optJSONObject("price")
            fb.text = modeText("自由计时", if (payload?.optString("flex_billing") == "hourly_prepaid") "按小时预付" else "按需使用")
            styleChoice(fb, selectedMode == "flex"); styleChoice(rb, selectedMode == "reserved")
            for ((value, b) in timeButtons) {
                styleChoice(b, hours == value)
                b.setTextColor(if (hours == value) ProMobileUi.green else ProMobileUi.muted)
                b.isEnabled = !working
            }
            
            val ready = priceReady()
            // The spinner shows both while prices are loading and while a purchase is in progress.
            modeProgress.visibility = if (!ready || working) View.VISIBLE else View.GONE
            action.isEnabled = ready && !working
            action.text = if (working) "正在开通…" else if (!ready) "正在加载价格…" else "开通权益"
            
            // Purchase progress text takes priority; if neither value is set, the label is hidden.
            val statusText = purchaseProgress.ifEmpty { message }
            statusLabel.text = statusText
            statusLabel.visibility = if (statusText.isBlank()) View.GONE else View.VISIBLE
            purchase?.setCancelable(purchaseProgress.isEmpty()); purchase?.setCanceledOnTouchOutside(purchaseProgress.isEmpty())
            
            // This comes after the text set above, so when a pending order is stored it overrides
            // the normal "开通权益" label.
            if (!working && ready && prefs.contains("pending_order")) action.text = "重试原申请"
            reservedPanel.visibility = if (selectedMode == "reserved") View.VISIBLE else View.GONE
            
            fb.isEnabled = !working; rb.isEnabled = !working
            hoursInput.isEnabled = !working; slider.isEnabled = !working
            
            if (!ready) { priceMajor.text = "正在加载价格…"; priceMinor.text = "" }
            else {
                // The field is resynced only when it is not focused, so text the user is still
                // typing is not overwritten.
                if (!hoursInput.hasFocus() && hoursInput.text.toString() != hours.toString()) {
                    hoursInput.setText(hours.toString())
                    slider.progress = hours - 12
                }
                // Flex mode shows the per-hour `price.flex` value; reserved mode shows the total
                // from `estimate()` for the current hours.
                val value = if (selectedMode == "flex") data!!.getJSONObject("price").getLong("flex") else estimate()
                priceLabel.text = if (selectedMode == "flex") "自由计时单价" else if (hours == 750) "包月 · 750小时" else "包时间 · ${hours}小时"
                priceMajor.text = money(value) + if (selectedMode == "flex") " / 小时" else ""
                priceMinor.text = cny(value) + if (selectedMode == "flex") " / 小时" else ""
                
                infoNote.text = if (selectedMode == "flex") {
                    if (data!!.getJSONObject("price").optString("flex_billing") == "hourly_prepaid") "每小时预付，不足1小时按1小时；8小时自动回收" else "最长8小时，超时自动回收"
                } else "12小时起；包月按750小时计，时长越长均价越低"
            }
        }

        updatePurchase = { update() }
        // Focus goes to the container, so the hours field does not start focused when the dialog
        // opens.
        body.isFocusableInTouchMode = true; body.requestFocus()
        purchase = dialog("开通权益", body, true)
        // Clearing both references makes later `updatePurchase` calls from the running purchase
        // flow do nothing.
        purchase?.setOnDismissListener { updatePurchase = null; purchase = null }
        // Draws the initial state at once, then asks for fresh data.
        updatePurchase?.invoke(); refreshNow()
    }
}
