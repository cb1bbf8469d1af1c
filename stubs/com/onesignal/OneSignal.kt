// Stand-in for the OneSignal push SDK: there is no push server here, so init() registers nothing.
package com.onesignal

import android.content.Context

object OneSignal {
    enum class OSInFocusDisplayOption { Notification }

    class Builder internal constructor() {
        fun inFocusDisplaying(option: OSInFocusDisplayOption) = this
        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = this
        fun init() {}
    }

    fun startInit(context: Context) = Builder()
}
