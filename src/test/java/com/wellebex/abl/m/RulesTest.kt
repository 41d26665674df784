/*
 * Checks plain rules without an activity. App.getURL maps a site code to its base URL and sets
 * App.Web.URL. Util.compareVersion returns 1, 2 or 0 for a major, lesser or no update, and
 * Util.getQueryString decodes query parameters by name.
 */
package com.wellebex.abl.m

import com.wellebex.fnlibrary.App
import com.wellebex.fnlibrary.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Site selection and the rules that the start and the link rules rest on.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun getURLSetsKnownSitesAndKeepsThePreviousUrlForOthers() {
        assertEquals("http://m.site32.example", App.getURL("fnabl"))
        assertEquals("http://m.site32.example", App.Web.URL)
        assertEquals("https://m.site27.example", App.getURL("fnrealtcc"))
        // FNABL is not matched to fnabl: an unknown code returns the previous App.Web.URL, here
        // from fnrealtcc, so matching is case-sensitive.
        assertEquals("https://m.site27.example", App.getURL("FNABL"))
        assertEquals("https://m.site27.example", App.Web.URL)
    }

    @Test
    fun compareVersionTellsMajorFromLesserUpdates() {
        assertEquals(1, Util.compareVersion("7.0", "6.0"))
        assertEquals(1, Util.compareVersion("10.0", "6.0"))
        assertEquals(2, Util.compareVersion("6.1", "6.0"))
        // 6.0.1 against 6.0 first differs at index 2 (1 against 0), a lesser part, so the result
        // is 2.
        assertEquals(2, Util.compareVersion("6.0.1", "6.0"))
        assertEquals(0, Util.compareVersion("6", "6.0.0"))
        assertEquals(0, Util.compareVersion("5.9", "6.0"))
        assertEquals(0, Util.compareVersion("6.0", "6.1"))
        assertEquals(0, Util.compareVersion("", "6.0"))
        // One unreadable part yields 0, even though 7 is newer than 6.
        assertEquals(0, Util.compareVersion("7.x", "6.0"))
    }

    @Test
    fun getQueryStringReadsParametersByName() {
        assertEquals(mapOf("A2W_userKey" to "K 1", "b" to ""), Util.getQueryString("http://m.site32.example/a.asp?A2W_userKey=K%201&b="))
        // A URL with no query gives null, while "b=" gives an empty string.
        assertNull(Util.getQueryString("http://m.site32.example/a.asp"))
    }
}
