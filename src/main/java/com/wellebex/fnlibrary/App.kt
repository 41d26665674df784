/*
 * Sets up process-wide state for the app: when the process starts it builds the shared preferences
 * wrapper and loads the push URL from string resources. getURL maps a site code to a mobile web
 * base URL and stores it in the mutable global Web.URL. Other classes read these globals.
 * BaseActivity reads and writes App.prefs, and Constants builds its page addresses from Web.URL,
 * so getURL must run before Constants is first touched.
 */
package com.wellebex.fnlibrary

import android.app.Application
import android.content.Context
import android.net.Uri

// Application을 상속받는 클래스에 FNSharedPreferences를 추가함
open class App: Application()  {


    /**
     * Companion members act as process-wide globals, reachable as App.prefs and App.getURL without
     * an App instance.
     */
    companion object {
        /**
         * Assigned only in onCreate, so any read before Application.onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var prefs: FNSharedPreferences

        // site 코드에 맞는 모바일 웹 URL을 Web.URL에 설정하고 반환함
        // 등록되지 않은 site는 이전 Web.URL 값을 그대로 반환함
        fun getURL (site: String): String{
            when (site) {
                "fnrealtcc" -> {
                    Web.URL = "https://m.site27.example"
                }
                "fnfpmiraeasset" -> {
                    Web.URL = "https://m.site01.example"
                }
                "fnexcel" -> {
                    Web.URL = "http://m.site14.example"
                }
                "fnfpgroup" -> {
                    Web.URL = "http://m.site04.example"
                }
                "fninfis" -> {
                    Web.URL = "http://m.site16.example"
                }
                "fnglobalfm" -> {
                    Web.URL = "http://m.site24.example"
                }
                "fnfa" -> {
                    Web.URL = "http://m.site30.example"
                }
                "fnhklife" -> {
                    Web.URL = "http://m.site20.example"
                }
                "fndb" -> {
                    Web.URL = "http://m.site29.example"
                }
                "fncfc" -> {
                    Web.URL = "http://m.site34.example"
                }
                "fnfms" -> {
                    Web.URL = "http://m.site35.example"
                }
                "fntruega" -> {
                    Web.URL = "http://m.site25.example"
                }
                "fnkyobo" -> {
                    Web.URL = "http://m.site17.example"
                }
                "fngfk2" -> {
                    Web.URL = "http://m.site09.example"
                }
                "fnkyoboga" -> {
                    Web.URL = "http://m.site08.example"
                }
                "fnvaluemark" -> {
                    Web.URL = "http://m.site40.example"
                }
                "fnwoorilife" -> {
                    Web.URL = "https://m.site28.example"
                }
                "fnhyundaimall" -> {
                    Web.URL = "https://m.site31.example"
                }
                "fnabl" -> {
                    Web.URL = "http://m.site32.example"
                }
                "fnbfs" -> {
                    Web.URL = "https://m.site33.example"
                }
                "fnhklifega" -> {
                    Web.URL = "http://m.site39.example"
                }
                "fnyoufirst" -> {
                    Web.URL = "http://m.site21.example"
                }
                "fnkash" -> {
                    Web.URL = "https://m.site10.example"
                }
                "fncardif" -> {
                    Web.URL = "https://m.site13.example"
                }
                "uatfncardif" -> {
                    Web.URL = "https://m.site05.example"
                }
                "fndgbfnlife" -> {
                    Web.URL = "http://m.site26.example"
                }
                "fnleaders" -> {
                    Web.URL = "http://m.site11.example"
                }
                "fnchubbca" -> {
                    Web.URL = "http://m.site22.example"
                }
                "fnchubbga" -> {
                    Web.URL = "http://m.site23.example"
                }
                "fndblifega" -> {
                    Web.URL = "https://m.site07.example"
                }
                "fnkdblifega" -> {
                    Web.URL = "https://m.site18.example"
                }
                "fnkdblife" -> {
                    Web.URL = "http://m.site02.example"
                }
                "fnincar" -> {
                    Web.URL = "http://m.site15.example"
                }
                "fngamsungsound" -> {
                    Web.URL = "https://m.site03.example"
                }
                "fnsmartlearning" -> {
                    Web.URL = "https://m.site36.example"
                }
                "fnmiraeassetfp" -> {
                    Web.URL = "http://m.site06.example"
                }

                "fnshlcampus" -> {
                    Web.URL = "https://m.site38.example"
                }
                "fnhanwhala" -> {
                    Web.URL = "https://m.site37.example"
                }

                "fnshlifeedu" -> {
                    Web.URL = "https://m.site43.example"
                }
                "fnkfpkyobo" -> {
                    Web.URL = "https://m.site44.example"
                }
                "mkyoutube" -> {
                    Web.URL = "https://m.site45.example"
                }

                "fnmiraeassetlifeca" -> {
                    Web.URL = "http://m.site01.example"
                }
                "fnmiraeassetlifega" -> {
                    Web.URL = "http://m.site46.example"
                }

                "fnmetlifeca" -> {
                    Web.URL = "https://m.site41.example"
                }
                "fnmetlifega" -> {
                    Web.URL = "https://m.site42.example"
                }
                "fnsamsungpop" -> {
                    Web.URL = "http://m.site12.example/"
                }
                "fnprime" -> {
                    Web.URL = "http://m.site19.example"
                }
                "fnkgaasset" -> {
                    Web.URL = "http://m.site48.example"
                }
                "fnfubonhyundai" -> {
                    Web.URL = "https://m.site47.example"
                }
            }
            // Returns the shared field rather than the matched string, so the result is whatever
            // the most recent matching call, from anywhere in the process, left there.
            return Web.URL
        }
    }

    /**
     * Holds mutable configuration as companion members, shared by every caller in the process.
     */
    class Web {
        companion object {
            const val isDebug: Boolean = false

            /**
             * Written only by getURL. Constants copies it into HOME, PUSH and MYPAGE once, when
             * that class first loads, so later changes do not reach those values.
             */
            var URL: String = ""

            /**
             * Filled from the push_url string resource in onCreate, so it is empty until the
             * Application has been created.
             */
            var PUSH_URL: String = ""
        }
    }
    lateinit var context: Context
    lateinit var uriResult: Uri
    var type : Boolean = false

    // App SharedPreferences
    override fun onCreate() {
        // Application.onCreate runs before any activity is created, so activities can rely on
        // App.prefs being set. The wrapper is given the application context so it is not tied to
        // any one activity.
        prefs = FNSharedPreferences(applicationContext)
        Web.PUSH_URL = getString(R.string.push_url)
        super.onCreate()
    }

    override fun getApplicationContext(): Context {
        return super.getApplicationContext()
    }
}
