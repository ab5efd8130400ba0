/*
 * Shows the app's own fallback ad as a fullscreen agent. The wrapper registers itself under the
 * waterfall's ad type and always reports ready. On show it builds a dialog from buildLastPageView.
 * buildLastPageView and openLastPageUrl are shared with the banner form, so layout and click
 * handling match in both. onAdShown is called right after the dialog appears, and any later
 * dismissal leads to scheduleRelease.
 */
package com.cleversolutions.lastpagead

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.internal.mediation.NetworkConfig
import com.cleversolutions.internal.mediation.Waterfall

/**
 * The app's own ad shown fullscreen when no network has one: a dialog over the current activity.
 * A tap opens the destination URL, the close button ends the show.
 */
internal class LastPageAdWrapper(
    private val content: LastPageAdContent,
    waterfall: Waterfall
) : BaseMediationAd() {

    /**
     * Price 0.0 and a network config named "LastPage" register this wrapper as an agent of the
     * same ad type as the waterfall.
     */
    init {
        initAgent(waterfall.getAdType(), waterfall, 0.0, NetworkConfig("LastPage"))
    }

    /**
     * The content is always at hand.
     */
    override fun isReady() = true

    /**
     * Reset only sets status 0 again, because the content needs no reload.
     */
    override fun onReset() {
        setStatus(0)
    }

    override fun onShow() {
        val activity = getActivity()
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = buildLastPageView(activity, content, 24f)
        // A tap anywhere on the layout except the close view, which has its own listener, counts
        // as a click and opens the URL. The dialog stays open after the tap.
        layout.setOnClickListener {
            onAdClicked()
            openLastPageUrl(activity, content.destinationURL)
        }
        val close = TextView(activity)
        close.text = "X"
        close.textSize = 24f
        close.gravity = Gravity.END
        close.setOnClickListener { dialog.dismiss() }
        // Inserted at index 0, the close view sits above the headline in the vertical layout.
        layout.addView(close, 0)
        dialog.setContentView(layout)
        // Any dismissal schedules the release, whether it comes from the close button or from
        // another path.
        dialog.setOnDismissListener { scheduleRelease() }
        dialog.show()
        onAdShown()
    }
}

/**
 * Headline and text on white, centred; images are not loaded.
 */
internal fun buildLastPageView(context: Context, content: LastPageAdContent, textSize: Float): LinearLayout {
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.VERTICAL
    layout.gravity = Gravity.CENTER
    layout.setBackgroundColor(Color.WHITE)
    // Empty strings are skipped, so with both empty the layout has no children.
    for (text in arrayOf(content.headline, content.adText)) {
        if (text.isEmpty()) continue
        val view = TextView(context)
        view.text = text
        view.textSize = textSize
        view.gravity = Gravity.CENTER
        view.setTextColor(Color.BLACK)
        layout.addView(view)
    }
    return layout
}

/**
 * The new-task flag lets a context that is not an activity start the viewer. A missing handler or
 * a bad URL is logged under the tag "CAS" rather than thrown.
 */
internal fun openLastPageUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Throwable) {
        Log.e("CAS", "Catch Open Last Page URL:${e.javaClass.name}", e)
    }
}
