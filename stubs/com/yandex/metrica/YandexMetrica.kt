// Stand-in for the Yandex AppMetrica analytics SDK: each event goes to the app's log.
package com.yandex.metrica

import android.util.Log

object YandexMetrica {
    fun reportEvent(name: String) {
        Log.i("YandexMetrica", name)
    }

    fun reportEvent(name: String, attributes: Map<String, Any>) {
        Log.i("YandexMetrica", "$name $attributes")
    }
}
