package w3

/**
 * JSON key of a config field, read by Gson.
 */
typealias c = com.google.gson.annotations.SerializedName
