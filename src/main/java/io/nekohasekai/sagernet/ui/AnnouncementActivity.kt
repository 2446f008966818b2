/*
 * Shows notice cards fetched for the current session, and falls back to a built-in notice when
 * there is no session or the fetch fails. onCreate wires the toolbar, status text, retry button
 * and card container, then calls loadNotices. loadNotices cancels any earlier fetch, reads auth
 * data from the session store and launches a coroutine on the lifecycle scope. The result picks
 * one of three screens: cards for notices flagged to show, an empty message, or the fallback with
 * a failure message and retry button. Each card is built in code and added to the container in
 * list order.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.auth.AuthNoticeResult
import io.nekohasekai.sagernet.auth.AuthRepository
import io.nekohasekai.sagernet.auth.AuthSessionStore
import io.nekohasekai.sagernet.auth.NoticeItem

import java.util.Date

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AnnouncementActivity : ThemedActivity() {

    private val authRepository by lazy { AuthRepository() }
    private val sessionStore by lazy { AuthSessionStore(this) }
    /**
     * Holds the in-flight fetch so that a retry or onDestroy can cancel it before it updates
     * views.
     */
    private var noticeJob: Job? = null
    private lateinit var statusView: TextView
    private lateinit var retryButton: MaterialButton
    private lateinit var noticeContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setTitle(R.string.announcement_title)
            setNavigationIcon(R.drawable.baseline_arrow_back_24)
            setNavigationOnClickListener { finish() }
        }

        statusView = findViewById(R.id.announcement_status)
        retryButton = findViewById(R.id.announcement_retry)
        noticeContainer = findViewById(R.id.announcement_container)
        // Retry reruns the whole load, including the session check, so it can succeed once a
        // session exists.
        retryButton.setOnClickListener { loadNotices() }

        loadNotices()
    }

    override fun onDestroy() {
        noticeJob?.cancel()
        super.onDestroy()
    }

    private fun loadNotices() {
        // Cancelling first keeps a slower earlier fetch from overwriting the screen after a retry.
        noticeJob?.cancel()
        val authData = sessionStore.currentSession()?.authData
        // With no usable auth data no request is made and the fallback notice is shown at once.
        if (authData.isNullOrBlank()) {
            showFallbackNotices()
            return
        }

        showLoading()
        noticeJob = lifecycleScope.launch {
            when (val result = authRepository.fetchNotices(authData)) {
                is AuthNoticeResult.Success -> {
                    // Comparing with true drops notices whose show flag is null as well as false.
                    val notices = result.notices.filter { it.show == true }
                    if (notices.isEmpty()) {
                        showEmptyState()
                    } else {
                        showNotices(notices)
                    }
                }

                is AuthNoticeResult.Failure,
                AuthNoticeResult.NetworkError,
                -> {
                    // Server failures and network errors get the same fallback screen, so the user
                    // can always retry.
                    showFallbackNotices()
                }
            }
        }
    }

    private fun showLoading() {
        statusView.setText(R.string.announcement_loading)
        statusView.isVisible = true
        retryButton.isVisible = false
        noticeContainer.removeAllViews()
    }

    private fun showEmptyState() {
        statusView.setText(R.string.announcement_empty)
        statusView.isVisible = true
        // isGone hides the button and frees its space, so nothing can be retried from an empty
        // result.
        retryButton.isGone = true
        noticeContainer.removeAllViews()
    }

    private fun showFallbackNotices() {
        statusView.setText(R.string.announcement_load_failed)
        statusView.isVisible = true
        retryButton.isVisible = true
        // Passing fallback keeps the failure message and retry button visible above the default
        // card.
        showNotices(listOf(defaultNotice()), fallback = true)
    }

    private fun showNotices(notices: List<NoticeItem>, fallback: Boolean = false) {
        // On a real result this hides the loading text and the retry button; only the fallback
        // leaves them shown.
        statusView.isVisible = fallback
        retryButton.isVisible = fallback
        noticeContainer.removeAllViews()
        notices.forEach { notice ->
            noticeContainer.addView(createNoticeCard(notice))
        }
    }

    private fun createNoticeCard(item: NoticeItem): View {
        return MaterialCardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                // The card is not added yet, so childCount counts earlier cards; the first card
                // gets no top margin and each later one gets 12 dp.
                if (noticeContainer.childCount > 0) {
                    topMargin = dpToPx(12)
                }
            }
            radius = dpToPx(16).toFloat()
            cardElevation = 0f
            strokeWidth = dpToPx(1)
            setStrokeColor(getColor(R.color.womenglian_lite_stroke))
            setCardBackgroundColor(getColor(R.color.womenglian_lite_card))

            addView(
                LinearLayout(this@AnnouncementActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16))

                    addView(
                        TextView(this@AnnouncementActivity).apply {
                            // A null or blank title falls back to the default title string.
                            text = item.title?.takeIf { it.isNotBlank() }
                                ?: getString(R.string.announcement_default_title)
                            setTextColor(getColor(R.color.womenglian_brand_blue))
                            setTypeface(Typeface.DEFAULT_BOLD)
                            textSize = 17f
                        },
                    )

                    // updatedAt wins over createdAt; a missing, zero or negative value leaves out
                    // the time line entirely.
                    val timestamp = item.updatedAt ?: item.createdAt
                    if (timestamp != null && timestamp > 0L) {
                        addView(
                            TextView(this@AnnouncementActivity).apply {
                                text = getString(
                                    R.string.announcement_updated_at,
                                    formatTimestamp(timestamp),
                                )
                                setTextColor(getColor(R.color.womenglian_lite_muted))
                                textSize = 12f
                                setPadding(0, dpToPx(6), 0, 0)
                            },
                        )
                    }

                    addView(
                        TextView(this@AnnouncementActivity).apply {
                            text = item.content.orEmpty()
                            setTextColor(getColor(R.color.womenglian_lite_text))
                            textSize = 15f
                            setLineSpacing(0f, 1.1f)
                            setPadding(0, dpToPx(12), 0, 0)
                            // Any exception from link detection is swallowed, so the card still
                            // shows the content as plain text.
                            runCatching {
                                Linkify.addLinks(this, Linkify.WEB_URLS)
                                setLinkTextColor(getColor(R.color.womenglian_brand_blue))
                                linksClickable = true
                                movementMethod = LinkMovementMethod.getInstance()
                            }
                        },
                    )
                },
            )
        }
    }

    /**
     * The four lines are joined with newlines into a single card body; with no timestamps, the
     * card shows no time line.
     */
    private fun defaultNotice(): NoticeItem =
        NoticeItem(
            title = getString(R.string.announcement_default_title),
            content = listOf(
                getString(R.string.announcement_item_beta),
                getString(R.string.announcement_item_features),
                getString(R.string.announcement_item_payment),
                getString(R.string.announcement_item_support),
            ).joinToString("\n"),
            show = true,
        )

    // Values up to 10^10 are treated as seconds, larger ones as milliseconds
    private fun formatTimestamp(value: Long): String {
        // For example, 1_700_000_000 is read as seconds and becomes 1_700_000_000_000 ms, while
        // 1_700_000_000_000 passes through unchanged.
        val millis = if (value > 10_000_000_000L) value else value * 1000
        // Formats in the device's default time zone, as a 24-hour clock to the minute.
        return DateFormat.format("yyyy-MM-dd HH:mm", Date(millis)).toString()
    }

    /**
     * Converts dp to pixels and truncates the result, so dpToPx(12) at density 2.75 gives 33, not
     * 33.0.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
