// Stand-in for the Facebook SDK, an ad and sign-in service: it only keeps the app id it is given.
package com.facebook

object FacebookSdk {
    private var applicationId: String? = null

    fun setApplicationId(id: String?) {
        applicationId = id
    }
}
