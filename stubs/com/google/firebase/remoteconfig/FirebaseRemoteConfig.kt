/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config is not served here, and
 * its server can't be had), with only what the app calls. The "server" is a properties file:
 * stubs/remote_config.properties, or the file that the system property remoteconfig.file names.
 * Each fetch reads it; the minimum fetch interval is accepted but not enforced.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun fetchAndActivate(): Task<Boolean> = try {
        val properties = Properties()
        File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE)).reader().use { properties.load(it) }
        fetched = properties.stringPropertyNames().associateWith { properties.getProperty(it) }
        activate()
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    /** True when fetched values were made active, false when nothing new was fetched. */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    /** The active value, "" for a key that the server does not hold. */
    fun getString(key: String): String = active[key] ?: ""

    companion object {
        const val FILE_PROPERTY = "remoteconfig.file"
        private const val DEFAULT_FILE = "stubs/remote_config.properties"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
