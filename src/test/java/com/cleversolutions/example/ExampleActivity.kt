/*
 * An app screen that uses the SDK: `onCreate` starts a test-mode manager, with the activity as
 * init listener and load callback, and adds a banner. Each load event calls `showNext`, which
 * shows the interstitial first and the rewarded only after the interstitial closes. The flags make
 * each ad show at most once. `finishWhenDone` closes the screen once the rewarded has closed and
 * the banner has shown, in either order.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdAgent
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.InitializationResult
import com.cleversolutions.internal.CASBannerInternal
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.mediation.AdsManagerImpl

/**
 * An app's screen with ads: it starts a manager in test mode, shows an interstitial, then a
 * rewarded ad, and holds a banner. Each event is printed; the screen closes when it has seen all.
 */
class ExampleActivity : Activity(), InitializationListener, AdLoadCallback {
    private lateinit var manager: AdsManagerImpl
    /**
     * Each shown flag is set before its show call, so a later load event cannot start the same ad
     * again.
     */
    private var interstitialShown = false
    private var interstitialClosed = false
    private var rewardedShown = false
    private var rewardedClosed = false
    private var bannerShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is the init listener, so `onCASInitialized` prints the result.
        manager = AdsManagerImpl(
            ManagerBuilderImpl("demo", this, testMode = true, initListener = this)
        )
        // Registering here sends every load result to `onAdLoaded` and `onAdFailedToLoad`, and
        // `onAdLoaded` drives the shows.
        manager.getAdLoadCallbacks().add(this)

        val banner = CASBannerInternal(this, AdSize.BANNER, manager)
        // The banner's show is part of the finish condition, so its callback sets `bannerShown`
        // and checks for the end.
        banner.adCallback = object : PrintingCallback("Banner") {
            override fun onShown(ad: AdAgent) {
                super.onShown(ad)
                bannerShown = true
                finishWhenDone()
            }
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(banner)
        setContentView(layout)
    }

    override fun onCASInitialized(result: InitializationResult) {
        println("Initialized manager ${result.manager.getManagerId()}: " + (result.error ?: "success"))
    }

    override fun onAdLoaded(type: AdType) {
        println("Loaded $type")
        // A load of any type retries the show order, and `showNext` does nothing when neither
        // branch applies.
        showNext()
    }

    override fun onAdFailedToLoad(type: AdType, error: String) {
        println("Failed to load $type: $error")
    }

    /** The interstitial first, then the rewarded ad, each once it is ready. */
    private fun showNext() {
        // `isReady` guards each show, so a load event for another type cannot start an ad that is
        // not ready.
        if (!interstitialShown && manager.isReady(AdType.Interstitial)) {
            interstitialShown = true
            manager.showInterstitial(this, object : PrintingCallback("Interstitial") {
                override fun onClosed() {
                    super.onClosed()
                    interstitialClosed = true
                    // The rewarded may have loaded while the interstitial showed, so closing it
                    // tries the rewarded at once rather than waiting for another load event.
                    showNext()
                }
            })
        } else if (interstitialClosed && !rewardedShown && manager.isReady(AdType.Rewarded)) {
            rewardedShown = true
            manager.showRewarded(this, object : PrintingCallback("Rewarded") {
                override fun onClosed() {
                    super.onClosed()
                    rewardedClosed = true
                    // Either this callback or the banner's `onShown` may come last, so both call
                    // `finishWhenDone`.
                    finishWhenDone()
                }
            })
        }
    }

    private fun finishWhenDone() {
        if (rewardedClosed && bannerShown) finish()
    }

    /**
     * The class is open so each use can override one event and call super to keep the printed
     * line.
     */
    private open class PrintingCallback(val format: String) : AdCallback {
        override fun onShown(ad: AdAgent) = println("$format shown by ${ad.networkName}")
        override fun onShowFailed(message: String) = println("$format show failed: $message")
        override fun onClicked() = println("$format clicked")
        override fun onComplete() = println("$format completed")
        override fun onClosed() = println("$format closed")
    }
}
