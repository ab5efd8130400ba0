package com.cleversolutions.internal

import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidNoticeCallback
import com.cleversolutions.basement.TaskScheduler
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * One HTTP request: a bid notice (GET) or a bid request (POST). It is sent on OkHttp's threads and
 * answered on the TaskScheduler worker.
 */
class RequestTask(
    private val builder: Request.Builder,
    private val noticeCallback: BidNoticeCallback?,
    private val callback: Callback?
) : Runnable {

    interface Callback {
        fun onResponse(response: RequestTask)
    }

    /**
     * HTTP status, 0 when no response came.
     */
    var responseCode = 0
        private set
    /**
     * The body as JSON, null when empty or not JSON.
     */
    var json: JSONObject? = null
        private set
    /**
     * Transport or parse error, or the HTTP error of a status other than 2xx, 204 and 400.
     */
    var error: Throwable? = null
        private set

    fun execute() {
        client.newCall(builder.build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                error = e
                TaskScheduler.post(this@RequestTask)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    responseCode = it.code
                    try {
                        val body = it.body?.string()
                        if (!body.isNullOrBlank()) json = JSONObject(body)
                    } catch (e: Throwable) {
                        error = e
                    }
                    if (!it.isSuccessful && responseCode != 400 && error == null) {
                        error = IOException("HTTP $responseCode ${it.message}")
                    }
                }
                TaskScheduler.post(this@RequestTask)
            }
        })
    }

    override fun run() {
        noticeCallback?.let {
            val error = error
            if (error == null && responseCode in 200..299) it.onSuccess(json ?: JSONObject())
            else it.onFailure(BidError(responseCode, error?.toString() ?: "HTTP $responseCode", json))
        }
        callback?.onResponse(this)
    }

    companion object {
        /**
         * One client for settings and bid requests.
         */
        internal val client = OkHttpClient()
    }
}
