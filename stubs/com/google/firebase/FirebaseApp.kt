// Stand-in for the Firebase SDK's default app: there is no Firebase project to connect to here.
package com.google.firebase

import android.content.Context

object FirebaseApp {
    fun initializeApp(context: Context) = this
}
