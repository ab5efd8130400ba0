/*
 * Exception whose message names the key that had no ID.
 */
package com.cleversolutions.ads.mediation

class MissingIdException(key: String) : Exception("ID not found with key $key")
