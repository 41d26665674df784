/*
 * Keeps a fixed set of app strings in one private SharedPreferences file named "prefs", each
 * exposed as a property bound to its own key. Getters fall back to an empty string when a key was
 * never written. Setters use apply(), so the new value can be read back at once, and the disk
 * write finishes later.
 */
package com.wellebex.fnlibrary

import android.content.Context
import android.content.SharedPreferences

class FNSharedPreferences(context: Context) {

    val PREFS_FILENAME = "prefs"
    /**
     * Opened once at construction; every property below reads and writes through this one
     * instance, so they all share the same file.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    val PREF_SERIAL = "serial"
    /**
     * Each getter passes "" as the default, so callers that compare with "" get that for a missing
     * key, not null.
     */
    var serial: String?
        get() = prefs.getString(PREF_SERIAL, "")
        set(value) = prefs.edit().putString(PREF_SERIAL,value).apply()

    val PREF_FCM_TOKEN = "fcmToken"
    var fcmToken: String?
        get() = prefs.getString(PREF_FCM_TOKEN, "")
        set(value) = prefs.edit().putString(PREF_FCM_TOKEN,value).apply()

    val PREF_KEY_SERVER_APP_VERSION = "serverAppVersion"
    var serverAppVersion: String?
        get() = prefs.getString(PREF_KEY_SERVER_APP_VERSION, "")
        set(value) = prefs.edit().putString(PREF_KEY_SERVER_APP_VERSION,value).apply()

    val PREF_KEY_DEVICE_INFO = "deviceInfo"
    var deviceInfo: String?
        get() = prefs.getString(PREF_KEY_DEVICE_INFO, "")
        set(value) = prefs.edit().putString(PREF_KEY_DEVICE_INFO,value).apply()

    val PREF_DEVICE_KIND = "deviceKind"
    var deviceKind: String?
        get() = prefs.getString(PREF_DEVICE_KIND, "")
        set(value) = prefs.edit().putString(PREF_DEVICE_KIND,value).apply()

    val PREF_APP_VERSION = "appVersion"
    var appVersion: String?
        get() = prefs.getString(PREF_APP_VERSION, "")
        set(value) = prefs.edit().putString(PREF_APP_VERSION,value).apply()

    val PREF_PACKAGE_NAME = "packageName"
    var packageName: String?
        get() = prefs.getString(PREF_PACKAGE_NAME, "")
        set(value) = prefs.edit().putString(PREF_PACKAGE_NAME,value).apply()

    val PREF_KEY_USERKEY = "userKey"
    var userKey: String?
        get() = prefs.getString(PREF_KEY_USERKEY, "")
        set(value) = prefs.edit().putString(PREF_KEY_USERKEY, value).apply()

    val PREF_KEY_LINK_INFO = "linkInfo"
    var linkInfo: String?
        get() = prefs.getString(PREF_KEY_LINK_INFO, "")
        set(value) = prefs.edit().putString(PREF_KEY_LINK_INFO, value).apply()
}
