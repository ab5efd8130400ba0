/*
 * Loads banners of one fixed size and hands them to waiting containers kept in a weak-reference
 * queue. loadIntoContainer checks a container, queues it and starts a request. onLoadSuccess gives
 * the best ad to the first valid queued container and reloads if others still wait.
 * onRequestFailed either shows last-page content or reports the error to matching containers.
 * updateQueue runs each filtered pass over the queue in place, and release moves waiting
 * containers over from a replaced controller.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.lastpagead.LastPageBannerView
import java.lang.ref.WeakReference
import java.util.ArrayList

internal class BannerController(
    type: AdType,
    data: AdsInternalConfig,
    waterfallData: IntArray,
    private val adSize: AdSize
) : AdController(type, data, waterfallData, adSize) {
    /**
     * Weak references let queued containers be collected. Cleared entries are dropped by the next
     * updateQueue pass or skipped when polled.
     */
    private val loadQueue = ArrayList<WeakReference<AdContainer>>()

    /**
     * Compacts the queue in place: each kept entry is copied to the next destination slot, then
     * the tail is cut. For example, [A, B, C] with action 2 on B keeps A at 0, moves C to 1 and
     * removes index 2.
     */
    @WorkerThread
    private fun updateQueue(action: Int, arg: Any) {
        val size = loadQueue.size
        var destination = 0
        if (size > 0) {
            var source = 0

            do {
                // Get Container and check for valid
                val ref = loadQueue[source++]
                // In a do-while, continue jumps to the condition check, and source has already
                // advanced. So collected or foreign containers are dropped and the loop still
                // ends.
                val container = ref.get() ?: continue

                // Skip containers of another manager
                if (container.getManager() != this.manager)
                    continue

                // The result decides whether the container stays queued.
                val isValid = when (action) {
                    // Containers of another size are dropped without notice. Matching containers
                    // are notified, then dropped unless autoload is enabled.
                    0 -> {
                        // Validate callback size
                        if (container.getSize() == adSize) {
                            val error = arg as AdError
                            container.notifyLoadFailed(error)

                            if (!container.isAutoloadEnabled()) {
                                continue
                            }
                            true
                        } else false
                    }
                    1 -> {
                        // Remove containers of the given size from queue
                        val size = arg as AdSize
                        // Matching containers are told they were removed; all others stay queued.
                        if (container.getSize() == size) {
                            container.onRemovedFromQueue()
                            false
                        } else true
                    }
                    2 -> {
                        // Remove container from queue
                        container != arg
                    }
                    3 -> {
                        // Show Last page if size is same
                        if (container.getSize() == adSize) {
                            showLastPage(arg as LastPageAdContent, container)
                            true
                        } else false
                    }
                    else -> true
                }

                // Drop invalid container from queue
                if (!isValid) continue

                // Shift View
                if (source - 1 != destination) {
                    // The write is skipped while nothing has been dropped yet, because the slot
                    // already holds ref.
                    loadQueue[destination] = ref
                }
                ++destination
            } while (source < size)
        }
        // Trim to new size
        if (destination < loadQueue.size) {
            // Removing from the end avoids shifting the remaining elements on each removal.
            for (index in loadQueue.lastIndex downTo destination) {
                loadQueue.removeAt(index)
            }
        }
    }

    @WorkerThread
    private fun showAd(ad: ViewMediationAd, container: AdContainer) {
        // The wrapper is both the ad's content listener and the container's content, so it sits
        // between the ad's events and the container.
        val contentProxy = BannerContent(ad, this, null)
        ad.setContentListener(contentProxy)
        container.setAdContent(contentProxy)
    }

    @WorkerThread
    private fun showLastPage(content: LastPageAdContent, container: AdContainer) {
        // Any failure while building the last-page view is logged and swallowed, leaving the
        // container as it was.
        try {
            val ad = LastPageBannerView(
                container.getContext(),
                content,
                waterfall,
                container.getSize()
            )
            showAd(ad, container)
        } catch (error: Throwable) {
            Log.e("CAS", "Catch Banner LastPage impression error:${error.javaClass.name}", error)
        }
    }

    override fun getTypeName(): String {
        // The size suffix tells apart controllers of different sizes.
        return "Banner$adSize"
    }

    /**
     * With nobody waiting, a failed load is not retried until loadIntoContainer queues a
     * container.
     */
    override fun retryRequest() {
        // Starting new load only if contains queued Ads
        if (loadQueue.isNotEmpty()) performRequest()
    }

    override fun onRequestFailed(code: Int) {
        super.onRequestFailed(code)
        // Last-page content, when available, is shown in matching containers, which keep waiting.
        // Without it, each matching container gets the error code.
        val lastAd = manager?.getLastPageAdContent()
        if (lastAd != null) {
            updateQueue(3, lastAd)
        } else {
            updateQueue(0, AdError(code))
        }
    }

    override fun release(controller: AdController) {
        super.release(controller)
        // Only another banner controller has a queue to transfer.
        if (controller !is BannerController) return

        // Move queued containers from the previous controller
        while (true) {
            // Each moved container goes through loadIntoContainer, which rechecks size and manager
            // and starts a request for each accepted one.
            val ref = controller.loadQueue.removeFirstOrNull() ?: break
            val container = ref.get() ?: continue
            loadIntoContainer(container, null)
        }
    }

    override fun onLoadSuccess() {
        super.onLoadSuccess()

        // Polls from the front until a live container is found. An empty queue means the loaded ad
        // has no recipient.
        while (true) {
            val ref = loadQueue.removeFirstOrNull()
            if (ref == null) {
                logDebug("Loaded but listener of Banner Container is not found")
                return
            }

            // Find a exist container
            val container = ref.get() ?: continue

            // Validate parent container to shows Ad
            if (container.getSize() != adSize || container.getManager() != this.manager) {
                logWarning("Invalid view removed from queue with size ${container.getSize()} and manager ${container.getManager()?.getManagerId()}")
                container.onRemovedFromQueue()
                continue
            }

            // Getting and validate banner ad result
            val ad = pickBestAd(true) as? ViewMediationAd
            if (ad == null) {
                logWarning("Loaded invalid banner")
            } else if (ad.adView == null) {
                ad.logError("Show failed: view is Null")
                ad.setStatusMessage("View is Null")
                ad.startTimer(
                    120000L, 3
                )
                ad.disposeSafely()
            } else {
                // Complete process of loaded Ad
                showAd(ad, container)

                // Restart loading for the remaining queued containers
                if (loadQueue.isNotEmpty()) {
                    resetState()
                    performRequest()
                }
                return
            }

            // Retry loading into this container
            loadIntoContainer(container, null)
            return
        }
    }

    @WorkerThread
    fun resize(size: AdSize) {
        // Each queued container of this size is dropped and told through onRemovedFromQueue.
        updateQueue(1, size)
    }

    fun getSize() = adSize

    // AUTO RELOAD
    @WorkerThread
    fun loadIntoContainer(container: AdContainer, bannerContent: BannerContent?) {
        // Remove container from queue
        updateQueue(2, container)

        // Validate container size
        if (container.getSize() != adSize) {
            logWarning("Try load not match ad size")
            return
        }

        // Validate container main manager
        val manager = manager
        if (manager == null || container.getManager() != manager) {
            logWarning("Try load not match mediation manager")
            return
        }

        // The content being replaced completes its impression before a new ad is requested.
        bannerContent?.onImpressionComplete()

        // Keep container in queue even when banners are disabled
        if (!manager.isEnabled(AdType.Banner)) {
            // The container is kept queued even though its load fails at once, so a later load can
            // still reach it.
            loadQueue.add(WeakReference(container))
            container.notifyLoadFailed(AdError(1002))
            return
        }

        // Adding View to queue
        loadQueue.add(WeakReference(container))

        // Updating Context from the container
        val context = container.getContext()
        if (context != null) {
            // The newest non-null container context replaces contextRef for later requests.
            contextRef = WeakReference(context)
        }

        // Show LastPage while Ad Networks are loading
        if (!container.hasAdContent() && (waterfall.getNetData().isNotEmpty()
                    || biddingManager.bidItems.isNotEmpty())) {
            val lastPage = manager.getLastPageAdContent()
            if (lastPage != null) showLastPage(lastPage, container)
        }

        // Run Load
        resetState()
        // Every accepted container resets the state and starts a new request.
        performRequest()
    }
}
