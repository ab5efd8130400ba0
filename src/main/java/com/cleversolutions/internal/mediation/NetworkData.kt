package com.cleversolutions.internal.mediation

internal typealias NetworkData = NetworkConfig

internal typealias MediationNetworkConfigHolder = NetworkConfig
