/*
 * Checks that the generated R ids resolve against the app's resources under Robolectric: a color
 * value, the app name string, the names of a color, a style and an xml resource, and two fonts,
 * one loaded and one resolved to its file.
 */
package com.evleria.dreamcode

import android.content.Context
import android.util.TypedValue
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    @Test
    fun rJavaIdsResolveToTheAppResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val res = context.resources
        assertEquals(0xFF000000.toInt(), context.getColor(R.color.black))
        // getResourceName returns package:type/name, and substringAfter(':') drops the package so
        // only type and name are compared.
        assertEquals("color/splash_background", res.getResourceName(R.color.splash_background).substringAfter(':'))
        assertEquals("فروشگاه دوره‌های صوتی", context.getString(R.string.app_name))
        assertNotNull(res.getFont(R.font.iransans_regular))
        // With resolveRefs true, getValue fills TypedValue.string with the font's file path
        // instead of loading the font.
        val value = TypedValue().also { res.getValue(R.font.iransans_bold, it, true) }
        assertEquals("res/font/iransans_bold.ttf", value.string)
        assertEquals("style/Theme.MyApplication.Splash", res.getResourceName(R.style.Theme_MyApplication_Splash).substringAfter(':'))
        assertEquals("xml/file_paths", res.getResourceName(R.xml.file_paths).substringAfter(':'))
    }
}
