// Stand-in for the IronSource SDK: only the members the adapters call.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String?)
