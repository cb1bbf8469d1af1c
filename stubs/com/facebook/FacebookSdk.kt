// Stand-in for the Facebook SDK, an ad and sign-in service: there is no Facebook server here, so it keeps nothing.
package com.facebook

object FacebookSdk {
    /**
     * The id is ignored, whereas the SDK keeps it.
     */
    fun setApplicationId(id: String?) {}
}
