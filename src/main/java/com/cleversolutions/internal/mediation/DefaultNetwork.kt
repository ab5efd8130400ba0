package com.cleversolutions.internal.mediation

/**
 * Network class of an adapter that names no SDK class.
 */
internal class DefaultNetwork
