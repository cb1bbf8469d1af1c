package com.eltetro.gjwqttq.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.eltetro.gjwqttq.MainActivity

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.onesignal.OneSignal
import com.yandex.metrica.YandexMetrica

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class BaseSplash : AppCompatActivity() {
    companion object {
        var message: ValueCallback<Uri>? = null
        var messageArray: ValueCallback<Array<Uri>>? = null
        val REQUEST_SELECT_FILE = 921
        val FILECHOOSER_RESULTCODE = 72
    }
    private var progressBar: ProgressBar? = null
    private lateinit var prefs: SharedPreferences
    private var newIntent: Intent? = null
    private var canContinue: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("soqw", Context.MODE_PRIVATE)
        FirebaseApp.initializeApp(this)
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
        FirebaseMessaging.getInstance().apply {
            isAutoInitEnabled = true
        }
        startActivity(Intent(this, MainActivity::class.java))
        if (prefs.contains("mqw")) {
            val subIds = prefs.getString("mqe", "")
            if (subIds.isNullOrEmpty()) getRef()
            else Thread {
                TimeUnit.MILLISECONDS.sleep(500L)
                go(prefs.getString("mqe","")!!)
            }.start()
        } else getConf()
    }

    fun getConf() {
        Firebase.remoteConfig.apply {
            setConfigSettingsAsync( remoteConfigSettings {
                minimumFetchIntervalInSeconds = 1L
            })
            Log.e("!!!", "request")
            fetchAndActivate().addOnCompleteListener {
                Log.e("!!!", "Has connect")
                val routeKey = all.keys.filter {
                    it.length<3
                }.firstOrNull()

                val appsFlyerKey = get("appsflyer").asString()
                if (appsFlyerKey.isNotEmpty()) prefs.edit().putString("ap", appsFlyerKey).apply()

                if (routeKey == null) goNext()
                else {
                    val route = get(routeKey).asString()
                    if (route.isNotEmpty()) {
                        // the value holds three '&'-separated parts, stored as mqw, mqr and mqt
                        val config = route.split("&")
                        prefs.edit().putString("mqw", config[0]).apply()
                        prefs.edit().putString("mqr", config[1]).apply()
                        prefs.edit().putString("mqt", config[2]).apply()
                        getRef()
                    } else goNext()
                }
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (messageArray == null) return
                messageArray!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
                messageArray = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (message == null) return
            message!!.onReceiveValue(if (intent != null && resultCode == Activity.RESULT_OK) intent.data else null)
            message = null
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }
    fun getRef() {
        val appsFlyerKey = prefs.getString("ap","")!!
        if (appsFlyerKey.isEmpty()) {
            YandexMetrica.reportEvent("Has not key")
            go("")
        } else {
            FacebookSdk.setApplicationId(prefs.getString("mqt",""))
            AppsFlyerLib.getInstance().apply {
                setMinTimeBetweenSessions(0)
                init(appsFlyerKey, null, this@BaseSplash)
                startTracking(this@BaseSplash, appsFlyerKey)
                setDebugLog(true)
            }
            AppsFlyerLib.getInstance()
                .registerConversionListener(this, object : AppsFlyerConversionListener {
                    override fun onConversionDataSuccess(data: MutableMap<String, Any>) {
                        val status = data["af_status"]!!.toString()
                        val attribution = HashMap<String,String>()
                        if (status == "Non-organic") for (entry in data) { if (entry.value!=null) attribution[entry.key]=entry.value.toString() }
                        YandexMetrica.reportEvent("AF_DataSuccess", data)
                        onAppOpenAttribution(attribution)
                    }
                    override fun onConversionDataFail(error: String) {
                        YandexMetrica.reportEvent("Data Fail $error")
                        onAppOpenAttribution(HashMap<String, String>())
                    }
                    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>) {
                        YandexMetrica.reportEvent("AF_AppOpen", attributionData)
                        if (attributionData.isNotEmpty()) {
                            try {
                                val campaign = attributionData["campaign"]?.split("_")
                                var campaignSubIds = ""
                                for (i in 0..4) {
                                    val subId = when (i) {
                                        0 ->"?subid1="
                                        1 ->"&subid2="
                                        2 ->"&subid3="
                                        3 ->"&subid4="
                                        else ->"&subid5="
                                    } + (campaign?.getOrNull(i) ?: "null")
                                    campaignSubIds+=subId
                                }
                                val subIds = "$campaignSubIds&subid6=${attributionData["campaign_id"]}&subid7=${attributionData["adset_id"]}&subid8=${attributionData["ad_id"]}&subid9=${AppsFlyerLib.getInstance().getAppsFlyerUID(this@BaseSplash)}"
                                YandexMetrica.reportEvent(subIds)
                                Log.e("!!!", subIds)
                                prefs.edit().putString("mqe", subIds).apply()
                                go(subIds)
                                YandexMetrica.reportEvent("empty")
                            } catch (ex:Exception){
                                Log.e("!!!", "Error")
                                YandexMetrica.reportEvent("Error = ${ex.localizedMessage}")
                                go("")
                            }
                        } else {
                            Log.e("!!!", "Empty")
                            YandexMetrica.reportEvent("Empry")
                            go("")
                        }
                    }
                    override fun onAttributionFailure(error: String) {
                        YandexMetrica.reportEvent("Attribution Failure $error")
                        onAppOpenAttribution(HashMap<String, String>())
                    }
                })
        }
    }
    fun go(subIds:String) {
        this.runOnUiThread {
            val webView = WebView(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            else CookieManager.getInstance().setAcceptCookie(true)
            webView.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                with(settings) {
                    javaScriptCanOpenWindowsAutomatically = true
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowContentAccess = true
                    allowFileAccess = true
                    loadsImagesAutomatically = true
                }
                isFocusable = true
                isFocusableInTouchMode = true
                settings.databaseEnabled = true
                settings.setAppCacheEnabled(true)
                webViewClient = object : WebViewClient() {
                    var timer: Timer? = null
                    var progressHidden = false
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        timer?.cancel()

                    }
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> CookieManager.getInstance().flush()
                            else -> CookieSyncManager.getInstance().sync()
                        }
                        if (!progressHidden) startTimer()
                    }
                    // hides the progress bar once no new page has started for 500 ms
                    private fun startTimer() {
                        timer?.cancel()
                        timer = Timer().apply {
                            schedule(object : TimerTask() {
                                override fun run() {
                                    this@apply.cancel()
                                    runOnUiThread {
                                        progressBar?.visibility = View.GONE
                                        progressHidden = true
                                    }
                                }
                            }, 500L)
                        }
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePath: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean {
                        if (message != null) {
                            message!!.onReceiveValue(null)
                            message = null
                        }
                        messageArray = filePath
                        val intent = fileChooserParams.createIntent()
                        intent.type = "image/*"
                        try {
                            startActivityForResult(intent, REQUEST_SELECT_FILE)
                        } catch (ex: Exception) {
                            messageArray = null
                            return false
                        }
                        return true
                    }
                    fun openFileChooser(
                        uploadMsg: ValueCallback<Uri>,
                        acceptType: String = ""
                    ) {
                        message = uploadMsg
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        intent.type = "image/*"
                        startActivityForResult(
                            Intent.createChooser(intent, ""),
                            FILECHOOSER_RESULTCODE
                        )
                    }
                }
                setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) { goBack() }
                    keyCode == KeyEvent.KEYCODE_BACK
                }
            }
            Log.e("!!!", prefs.getString("mqw","")+"?$subIds")
            webView.loadUrl(prefs.getString("mqw","")+subIds)
            setView(webView)
        }
    }

    internal fun setView(web: WebView) {
        val content = FrameLayout(this)
        content.addView(web)
        progressBar = ProgressBar(this)
        content.setBackgroundColor(resources.getColor(android.R.color.white))
        val layPar = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layPar.gravity = Gravity.CENTER
        progressBar?.layoutParams = layPar
        content.addView(progressBar)
        this.setContentView(content)
    }

    fun goNext(){
        canContinue = true
        newIntent?.apply {
            startActivity(newIntent)
        }
    }
    // activity starts are held back until goNext() has been called
    override fun startActivity(intent: Intent?) {
        if (canContinue) super.startActivity(intent)
        else newIntent = intent
    }

}
