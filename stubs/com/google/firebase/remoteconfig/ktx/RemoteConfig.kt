// Stand-in for the Remote Config KTX extensions over the stand-in in com.google.firebase.remoteconfig.
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

private val instance = FirebaseRemoteConfig()

/**
 * Works without FirebaseApp.initializeApp in this stub, unlike Firebase, which throws
 * IllegalStateException then.
 */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = instance

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit) =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()

operator fun FirebaseRemoteConfig.get(key: String) = all[key] ?: FirebaseRemoteConfigValue("")
