/*
 * Robolectric tests of the home screen, driven through Screen. They check the labels and fields
 * shown from stored settings and the mode chips that store the mode and change colour. They also
 * check that typed URLs persist into a new activity, the restore-defaults button and the count
 * reset. launch resets the count and the running flag, so each test starts at 0 and not running.
 */
package com.example.dohproxy

import android.graphics.Bitmap
import androidx.compose.ui.graphics.toArgb
import com.example.dohproxy.Screen.Companion.launch
import com.example.dohproxy.settings.AppSettings
import com.example.dohproxy.vpn.DohStats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics lets picture() and colourAt draw real pixels. The qualifiers fix the window at
 * 400 by 1200 dp, which sets the size of the picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class HomeScreenTest {
    @Test
    fun opensHomeScreenFromStoredSettings() {
        val screen = launch(foreignDoh = "https://doh.example/dns-query")
        assertTrue(screen.texts().containsAll(listOf("DoH Proxy", "未连接", "今日请求", "0", "启动服务", "清零计数", "全局", "自动分流")))
        assertEquals(listOf("https://doh.example/dns-query", AppSettings.DEFAULT_CHINA_DOH), screen.fields())
        // The README's start command is this test: it leaves the screen as a picture in target/.
        File("target/home.png").outputStream().use { screen.picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun tappedModeChipShowsSelectedAndIsStored() {
        val screen = launch()
        screen.click("自动分流")
        assertEquals(AppSettings.DohMode.AUTO, AppSettings.dohMode)
        assertEquals(BrandPalette.sageTint.toArgb(), screen.colourAt("自动分流"))
        assertEquals(BrandPalette.paperTint.toArgb(), screen.colourAt("全局"))
        screen.click("全局")
        assertEquals(AppSettings.DohMode.GLOBAL, AppSettings.dohMode)
        assertEquals(BrandPalette.sageTint.toArgb(), screen.colourAt("全局"))
    }

    @Test
    fun typedUrlsShowAndSurviveARestart() {
        val screen = launch()
        screen.type(0, "https://a.example/dns-query,\nhttps://b.example/dns-query")
        screen.type(1, "https://c.example/dns-query")
        val typed = listOf("https://a.example/dns-query,\nhttps://b.example/dns-query", "https://c.example/dns-query")
        assertEquals(typed, screen.fields())
        screen.activity.finish()
        // A new activity reads the same stored preferences, so the typed text comes back
        // unchanged, including its commas and new lines.
        assertEquals(typed, launch().fields())
    }

    @Test
    fun restoreDefaultsShowsAndStoresThem() {
        val screen = launch(foreignDoh = "https://a.example/dns-query", chinaDoh = "https://c.example/dns-query")
        screen.click("恢复默认 DoH")
        val defaults = listOf(AppSettings.DEFAULT_FOREIGN_DOH, AppSettings.DEFAULT_CHINA_DOH)
        assertEquals(defaults, screen.fields())
        assertEquals(defaults, listOf(AppSettings.foreignDohUrl, AppSettings.chinaDohUrl))
    }

    @Test
    fun clearingTheCountShowsZero() {
        val screen = launch()
        repeat(3) { DohStats.countRequest() }
        // The count changes outside the UI, so settle lets the screen pick up the new flow value
        // before it is read.
        screen.settle()
        assertTrue("3" in screen.texts())
        screen.click("清零计数")
        assertTrue("0" in screen.texts())
        assertFalse("3" in screen.texts())
    }
}
