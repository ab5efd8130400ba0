// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.mediation

/**
 * Networks that can render a FairBid ad, by the name the impression data gives as rendering SDK.
 */
enum class Network(val marketingName: String) {
    META("Meta Audience Network"),
    ADCOLONY("AdColony"),
    PANGLE("Pangle"),
    MINTEGRAL("Mintegral"),
    VUNGLE("Vungle"),
    INMOBI("InMobi"),
    MYTARGET("myTarget"),
    TAPJOY("Tapjoy"),
    FYBERMARKETPLACE("Fyber Marketplace")
}
