// Stand-in for Firebase Cloud Messaging, a push service that can't be reached here.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    /**
     * This starts false, whereas the SDK defaults to true.
     */
    var isAutoInitEnabled = false

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance() = instance
    }
}
