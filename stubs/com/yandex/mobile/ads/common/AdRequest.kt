// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): only the members the adapters call. No ad server.
package com.yandex.mobile.ads.common

import android.location.Location

/**
 * Targeting sent with a load: age and gender as text, and the location.
 */
class AdRequest private constructor(val age: String?, val gender: String?, val location: Location?) {

    class Builder {
        private var age: String? = null
        private var gender: String? = null
        private var location: Location? = null

        fun setAge(age: String): Builder {
            this.age = age
            return this
        }

        fun setGender(gender: String): Builder {
            this.gender = gender
            return this
        }

        fun setLocation(location: Location): Builder {
            this.location = location
            return this
        }

        fun build() = AdRequest(age, gender, location)
    }
}
