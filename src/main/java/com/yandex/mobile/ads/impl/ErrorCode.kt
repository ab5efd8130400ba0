/*
 * Error codes for the connection. Only PROTOCOL_ERROR is defined.
 */
package com.yandex.mobile.ads.impl

internal enum class ErrorCode { PROTOCOL_ERROR }
