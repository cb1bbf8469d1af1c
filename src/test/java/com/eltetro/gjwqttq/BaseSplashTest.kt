/*
 * Drives the launcher activity under Robolectric, with the remote-config and attribution answers
 * written to temporary properties files, and checks where each launch ends: a WebView loading an
 * address, or MainActivity. Results are read from the "soqw" preferences, the WebView's last
 * loaded URL and the activity shadow's started activities. Each test must call answer() before
 * launch(), because the stubs read the files only when their posted callbacks run on the main
 * looper.
 */
package com.eltetro.gjwqttq

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.RoboCookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import com.appsflyer.AppsFlyerLib
import com.eltetro.gjwqttq.login.BaseSplash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BaseSplashTest {
    /**
     * The "wr" value holds three parts joined by "&", which the first test expects stored under
     * mqw, mqr and mqt, with "appsflyer" stored under ap.
     */
    private val route = "wr=https://h.test/p&second&fbid\nappsflyer=key"
    /**
     * The campaign "a_b" is split into subid1=a and subid2=b, and campaign_id, adset_id and ad_id
     * become subid6 to subid8, as the first test's expected query shows.
     */
    private val nonOrganic = "af_status=Non-organic\ncampaign=a_b\ncampaign_id=1\nadset_id=2\nad_id=3"
    /**
     * The preferences file that the app writes its stored address parts into.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("soqw", Context.MODE_PRIVATE)

    // what the remote-config and attribution servers answer; null: the answer can't be read
    private fun answer(config: String?, conversion: String?) {
        for ((name, text) in listOf("remoteconfig" to config, "conversion" to conversion)) {
            // The file is deleted right after creation, so a null answer leaves a path to a
            // missing file: reading it fails, which the stubs turn into a failed conversion or an
            // unchanged config.
            val file = File.createTempFile(name, ".properties").apply { delete(); deleteOnExit() }
            text?.let { file.writeText(it) }
            System.setProperty(name, file.path)
        }
    }

    /**
     * The address that the activity's WebView was last told to load.
     */
    private fun loaded(activity: Activity) = shadowOf(activity.webView()).lastLoadedUrl

    @Test
    fun firstLaunchBuildsTheAddressFromTheCampaign() {
        answer(route, nonOrganic)
        val activity = launch()
        val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(activity)
        // The campaign has only two parts, so subid3 to subid5 come out as the text "null"; subid9
        // is the stub's AppsFlyer id, which is kept in preferences so the app and this test see
        // the same one.
        val sub = "?subid1=a&subid2=b&subid3=null&subid4=null&subid5=null&subid6=1&subid7=2&subid8=3&subid9=$uid"
        assertEquals(listOf("https://h.test/p", "second", "fbid", "key", sub),
            listOf("mqw", "mqr", "mqt", "ap", "mqe").map { prefs.getString(it, null) })
        assertEquals("https://h.test/p$sub", loaded(activity))
        // Showing the WebView starts no other activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withoutWebRouteMainActivityStarts() {
        // Both a config with no "wr" key and one with an empty "wr" end in MainActivity with no
        // WebView.
        for (config in listOf("appsflyer=key\nlong=x", "wr=")) {
            answer(config, nonOrganic)
            val activity = launch()
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertNull(activity.webView())
        }
    }

    @Test
    fun webRouteWithoutAttributionLoadsThePageAlone() {
        val organic = nonOrganic.replace("Non-organic", "Organic")
        // The three cases are: no "appsflyer" key, an Organic status, and an unreadable conversion
        // answer. In each one only the first part of "wr" is loaded, with no query.
        for ((config, conversion) in listOf("wr=https://h.test/p&s&f" to nonOrganic, route to organic, route to null)) {
            // Clearing the preferences keeps an earlier case's stored values from turning this
            // launch into a return launch.
            prefs.edit().clear().commit()
            answer(config, conversion)
            assertEquals("https://h.test/p", loaded(launch()))
        }
    }

    @Test
    fun returnLaunchReusesWhatWasStored() {
        answer("appsflyer=key", nonOrganic.replace("a_b", "c"))
        prefs.edit().putString("mqw", "https://h.test/p").putString("mqe", "?stored").putString("ap", "key").commit()
        val activity = launch()
        // After 200 ms of settling there is still no WebView; it appears only later and then loads
        // the stored mqw followed by mqe, even though this config has no "wr".
        settle(200)
        assertNull(activity.webView())
        settle()
        assertEquals("https://h.test/p?stored", loaded(activity))
        assertNull(shadowOf(activity).nextStartedActivity)

        // An empty mqe counts as not stored, so the query is rebuilt from this conversion, whose
        // campaign "c" gives subid1=c.
        prefs.edit().putString("mqe", "").commit()
        assertTrue(loaded(launch()).startsWith("https://h.test/p?subid1=c&"))
    }

    @Test
    fun webScreen() {
        // Robolectric's cookie manager drops the third-party setting: keep it as the system's does
        var thirdParty = false
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", object : RoboCookieManager() {
            override fun setAcceptThirdPartyCookies(webView: WebView, accept: Boolean) { thirdParty = accept }
        })
        answer(route, nonOrganic)
        val web = launch().webView()!!
        // The progress view is the second child of the WebView's parent.
        val progress = (web.parent as ViewGroup).getChildAt(1)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // After the page finishes, the progress view is still shown at 200 ms and hidden by 800
        // ms.
        settle(200)
        assertEquals(View.VISIBLE, progress.visibility)
        settle(600)
        assertEquals(View.GONE, progress.visibility)

        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(thirdParty)
        // With canGoBack set, Back should go back in the page instead of leaving the screen.
        shadowOf(web).setCanGoBack(true)
        // the engine hands keys to the view's key listener; Robolectric has no engine
        val keys = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener")
        // Down and up are both sent, yet exactly one goBack is expected, so one key press makes
        // one step back.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) keys.onKey(web, KeyEvent.KEYCODE_BACK, KeyEvent(action, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(web).goBackInvocations)
        // typing in the page reaches it
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    }

    @Test
    fun pageUploadsAChosenFile() {
        answer(route, nonOrganic)
        val activity = launch()
        val web = activity.webView()!!
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Returning true tells the WebView that the app now owns the callback and will answer it.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { chosen = it }, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started for a result with REQUEST_SELECT_FILE, and the first accept type
        // becomes the intent's type.
        assertEquals(BaseSplash.REQUEST_SELECT_FILE to "image/*", request.requestCode to request.intent.type)

        // the system WebView's engine parses the chooser's answer; Robolectric has none
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.let { arrayOf(it) }
        }
        // FileChooserParams.parseResult asks WebViewFactory's provider statics to parse the
        // result; this proxy answers any such call with the intent's data URI.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        val uri = Uri.parse("content://images/1")
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), chosen?.toList())
        // Once the callback has been answered, the held messageArray is cleared to null.
        assertNull(BaseSplash.messageArray)
    }
}
