package com.cleversolutions.internal

/**
 * Source of network adapters other than the class path.
 */
interface AdapterRegistry
