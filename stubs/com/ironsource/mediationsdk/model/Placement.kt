// Stand-in for the IronSource SDK: only the members the adapters call.
package com.ironsource.mediationsdk.model

/**
 * Rewarded placement; the stand-in passes none.
 */
class Placement
