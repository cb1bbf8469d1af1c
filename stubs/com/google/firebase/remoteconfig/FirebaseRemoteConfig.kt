// Stand-in for Firebase Remote Config. The server is played by a properties file: the one named
// by the system property "remoteconfig", or stubs/remote-config.properties.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.io.File
import java.util.Properties

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString() = value
}

class FirebaseRemoteConfigSettings {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L
        fun build() = FirebaseRemoteConfigSettings()
    }
}

class FirebaseRemoteConfig {
    var all: Map<String, FirebaseRemoteConfigValue> = emptyMap()
        private set

    // the file is read at every fetch, so there is no fetch interval to keep
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) = Task<Void>().complete()

    // answers later on the main thread; an unreadable file is a failed fetch and keeps the values as they were
    fun fetchAndActivate(): Task<Boolean> {
        val task = Task<Boolean>()
        Handler(Looper.getMainLooper()).post {
            val fetched = runCatching {
                Properties().apply { File(System.getProperty("remoteconfig", "stubs/remote-config.properties")).reader().use { load(it) } }
            }.getOrNull()
            if (fetched != null) all = fetched.stringPropertyNames().associateWith { FirebaseRemoteConfigValue(fetched.getProperty(it)) }
            // The task completes the same way when the read fails, whereas in Firebase a failed
            // fetch fails the task.
            task.complete()
        }
        return task
    }
}
