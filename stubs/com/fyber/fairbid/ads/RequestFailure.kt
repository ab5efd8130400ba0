// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads

enum class RequestFailure {
    CAPPED, UNKNOWN, NO_FILL, BAD_CREDENTIALS, CONFIGURATION_ERROR, NETWORK_ERROR, TIMEOUT
}
