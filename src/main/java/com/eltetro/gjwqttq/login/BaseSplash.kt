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
        val FILECHOOSER_RESULTCODE = 72;
    }
    private var progressBar: ProgressBar? = null
    private lateinit var p: SharedPreferences
    private var newIntent: Intent? = null
    private var canContinue: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p = getSharedPreferences("soqw", Context.MODE_PRIVATE)
        FirebaseApp.initializeApp(this)
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
        FirebaseMessaging.getInstance().apply {
            isAutoInitEnabled = true
        }
        startActivity(Intent(this, MainActivity::class.java))
        if (p.contains("mqw")) {
            val a = p.getString("mqe", "")
            if (a.isNullOrEmpty()) getRef()
            else Thread {
                TimeUnit.MILLISECONDS.sleep(500L)
                go(p.getString("mqe","")!!)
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
                val two = all.keys.filter {
                    it.length<3
                }.firstOrNull()

                val three = get("appsflyer").asString()
                if (three.isNotEmpty()) p.edit().putString("ap", three).apply()

                if (two == null) goNext()
                else {
                    val three = get(two).asString()
                    if (three.isNotEmpty()) {
                        // the value holds three '&'-separated parts, stored as mqw, mqr and mqt
                        val config = three.split("&")
                        p.edit().putString("mqw", config[0]).apply()
                        p.edit().putString("mqr", config[1]).apply()
                        p.edit().putString("mqt", config[2]).apply()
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
        val a = p.getString("ap","")!!
        if (a.isEmpty()) {
            YandexMetrica.reportEvent("Has not key")
            go("")
        } else {
            FacebookSdk.setApplicationId(p.getString("mqt",""))
            AppsFlyerLib.getInstance().apply {
                setMinTimeBetweenSessions(0)
                init(a, null, this@BaseSplash)
                startTracking(this@BaseSplash, a)
                setDebugLog(true)
            }
            AppsFlyerLib.getInstance()
                .registerConversionListener(this, object : AppsFlyerConversionListener {
                    override fun onConversionDataSuccess(data: MutableMap<String, Any>) {
                        val status = data["af_status"]!!.toString()
                        val lb = HashMap<String,String>()
                        if (status == "Non-organic") for (i in data) { if (i.value!=null) lb[i.key]=i.value.toString() }
                        YandexMetrica.reportEvent("AF_DataSuccess", data)
                        onAppOpenAttribution(lb)
                    }
                    override fun onConversionDataFail(error: String) {
                        YandexMetrica.reportEvent("Data Fail $error")
                        onAppOpenAttribution(HashMap<String, String>())
                    }
                    override fun onAppOpenAttribution(dt: MutableMap<String, String>) {
                        YandexMetrica.reportEvent("AF_AppOpen", dt)
                        if (dt.isNotEmpty()) {
                            try {
                                val spl = dt["campaign"]?.split("_")?.toTypedArray()
                                var two = ""
                                for (i in 0..4) {
                                    val cmpnRes = when (i) {
                                        0 ->"?subid1="
                                        1 ->"&subid2="
                                        2 ->"&subid3="
                                        3 ->"&subid4="
                                        else ->"&subid5="
                                    } + (spl?.getOrNull(i) ?: "null")
                                    two+=cmpnRes
                                }
                                val data = "$two&subid6=${dt["campaign_id"]}&subid7=${dt["adset_id"]}&subid8=${dt["ad_id"]}&subid9=${AppsFlyerLib.getInstance().getAppsFlyerUID(this@BaseSplash)}"
                                YandexMetrica.reportEvent(data)
                                Log.e("!!!", data)
                                p.edit().putString("mqe", data).apply()
                                go(data)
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
    fun go(two:String) {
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
                    var isSet = false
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
                        if (!isSet) startTimer()
                    }
                    // hides the progress bar once no new page has started for 500 ms
                    private fun startTimer() {
                        timer?.cancel()
                        timer = null
                        timer = Timer().apply {
                            schedule(object : TimerTask() {
                                override fun run() {
                                    this@apply.cancel()
                                    runOnUiThread {
                                        progressBar?.visibility = View.GONE
                                        isSet = true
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
                setOnKeyListener { _, i, e ->
                    if (i == KeyEvent.KEYCODE_BACK && e.action == KeyEvent.ACTION_DOWN) { goBack() }
                    i == KeyEvent.KEYCODE_BACK
                }
            }
            Log.e("!!!", p.getString("mqw","")+"?$two")
            webView.loadUrl(p.getString("mqw","")+two)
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
