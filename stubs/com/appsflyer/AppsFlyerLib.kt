// Stand-in for the AppsFlyer SDK, an ad-attribution service. The attribution server is played by a
// properties file: the one named by the system property "conversion", or stubs/conversion.properties.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Properties
import java.util.UUID

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: MutableMap<String, Any>)
    fun onConversionDataFail(error: String)
    fun onAppOpenAttribution(attributionData: MutableMap<String, String>)
    fun onAttributionFailure(error: String)
}

class AppsFlyerLib private constructor() {
    companion object {
        private val instance = AppsFlyerLib()
        fun getInstance() = instance
    }

    fun setMinTimeBetweenSessions(seconds: Int) {}
    fun setDebugLog(enabled: Boolean) {}
    /**
     * The listener given here is never called, unlike the SDK, which sends it conversion data;
     * here only registerConversionListener's listener gets data.
     */
    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context) = this
    fun startTracking(context: Context, key: String) {}

    // the conversion data comes later on the main thread, as the server's answer would
    fun registerConversionListener(context: Context, listener: AppsFlyerConversionListener) {
        Handler(Looper.getMainLooper()).post {
            val name = System.getProperty("conversion", "stubs/conversion.properties")
            runCatching { Properties().apply { File(name).reader().use { load(it) } } }.fold(
                { data -> listener.onConversionDataSuccess(data.stringPropertyNames().associateWith<String, Any> { data.getProperty(it) }.toMutableMap()) },
                { listener.onConversionDataFail(it.toString()) })
        }
    }

    // made once, then kept with the app's data
    fun getAppsFlyerUID(context: Context): String {
        val prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)
        return prefs.getString("uid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("uid", it).apply() }
    }
}
