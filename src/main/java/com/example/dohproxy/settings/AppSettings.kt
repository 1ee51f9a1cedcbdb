/*
 * Keeps the DoH mode and the two upstream fields in the private preferences file doh_settings, and
 * reads that file afresh on every property access. ensureInitialized must run first in each
 * process; DohVpnService calls it before it starts. DohResolver reads these values for every
 * query, so an edit applies to the next query without a restart.
 */
package com.example.dohproxy.settings

import android.content.Context
import android.content.SharedPreferences

/** The DoH settings. Every write goes to SharedPreferences at once. */
object AppSettings {
    enum class DohMode { GLOBAL, AUTO }

    // AdGuard's public DoH blocks ads and trackers, which gives the default ad and privacy blocking.
    const val DEFAULT_FOREIGN_DOH = "https://dns.adguard-dns.com/dns-query"
    const val DEFAULT_CHINA_DOH = "https://doh.pub/dns-query"

    /**
     * Reading any property before ensureInitialized throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    // The framework caches the preferences, so calling this on every composition is cheap.
    fun ensureInitialized(context: Context) {
        // The application context is used, so no Activity is kept alive through this object.
        prefs = context.applicationContext.getSharedPreferences("doh_settings", Context.MODE_PRIVATE)
    }

    var dohMode: DohMode
        get() = DohMode.valueOf(prefs.getString("doh_mode", DohMode.GLOBAL.name)!!)
        set(value) = prefs.edit().putString("doh_mode", value.name).apply()

    var foreignDohUrl: String
        get() = prefs.getString("foreign_doh", DEFAULT_FOREIGN_DOH)!!
        set(value) = prefs.edit().putString("foreign_doh", value).apply()

    var chinaDohUrl: String
        get() = prefs.getString("china_doh", DEFAULT_CHINA_DOH)!!
        set(value) = prefs.edit().putString("china_doh", value).apply()

    fun resetDohDefaults() {
        foreignDohUrl = DEFAULT_FOREIGN_DOH
        chinaDohUrl = DEFAULT_CHINA_DOH
    }
}
