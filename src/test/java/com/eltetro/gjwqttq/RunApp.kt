/*
 * Shared helpers for the tests. launch() builds whichever activity the manifest's launcher intent
 * names, settle() lets the stubs' posted answers and the app's delays run, and webView() finds the
 * WebView if one is shown.
 */
package com.eltetro.gjwqttq

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// Starts the app as Android would, with Robolectric as the host, and tells where each launch ended:
// mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false [-Dremoteconfig=FILE] [-Dconversion=FILE]
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // The second launch runs in the same application and sees whatever the first one stored in
        // preferences.
        for (n in 1..2) {
            println("== launch $n")
            val activity = launch()
            settle()
            val web = activity.webView()
            println(if (web != null) "== WebView loads ${shadowOf(web).lastLoadedUrl}"
                else "== started ${shadowOf(activity).nextStartedActivity?.component?.className}")
        }
    }
}

// builds the activity that the manifest launches
fun launch(): Activity {
    val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.eltetro.gjwqttq")!!
    // setup() takes the activity through create, start and resume, so its views are laid out and
    // visible.
    return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
}

// runs the main looper's tasks, delayed ones too, while the app's own threads and timers go on
fun settle(millis: Long = 1000) {
    // With the default of 1000, this runs 21 rounds of 50 ms, about 1.05 s of real time.
    for (i in 0..millis / 50) {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).runToEndOfTasks()
}

/**
 * This gives null unless the content view's first child is a ViewGroup whose first child is a
 * WebView.
 */
fun Activity.webView() = (findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? WebView
