package com.wellebex.fnlibrary

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

// 웹에서 사용될 constants 관리
// App.Web.URL 값은 클래스가 처음 로딩되는 시점의 값으로 고정됨
class Constants {
    companion object {
        val HOME = "${App.Web.URL}/"
        val PUSH = "${App.Web.URL}/members/login_check.asp?"
        val MYPAGE = "${App.Web.URL}/myclass/index.asp?link_idx=605897"
        /**
         * Read once at initialization; if Remote Config has not activated by then, this keeps the
         * default value.
         */
        val DOWNLOAD: String = FirebaseRemoteConfig.getInstance().getString("android_download_url")
    }
}
