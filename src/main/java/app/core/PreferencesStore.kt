package app.core

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.os.Build

/**
 * Wraps the "emt-data-store" preferences file. With a null context every getter returns its
 * default and every setter does nothing.
 */
class PreferencesStore private constructor(
    private val context: Context?
) {
    /**
     * Gets the value for the given key.
     *
     * @param key          The key.
     * @param defaultValue The default value.
     * @return The boolean value.
     */
    private fun getBooleanPref(key: String, defaultValue: Boolean): Boolean {
        // Mode 0 is Context.MODE_PRIVATE.
        return if (context != null) context.getSharedPreferences(
            prefsName,
            0
        ).getBoolean(key, defaultValue) else defaultValue
    }

    /**
     * Gets the value for the given key.
     *
     * @param key          The key.
     * @param defaultValue The default value.
     * @return The int value.
     */
    private fun getIntPref(key: String, defaultValue: Int): Int {
        return if (context != null) context.getSharedPreferences(prefsName, 0)
            .getInt(key, defaultValue) else defaultValue
    }

    /**
     * Gets the value for the given key.
     *
     * @param key          The key.
     * @param defaultValue The default value.
     * @return The long value.
     */
    private fun getLongPref(key: String, defaultValue: Long): Long {
        return if (context != null) context.getSharedPreferences(
            prefsName,
            0
        ).getLong(key, defaultValue) else defaultValue
    }

    /**
     * Gets the string value for the given key.
     *
     * @param key          The key.
     * @param defaultValue The default value.
     * @return The string value.
     */
    private fun getStringPref(key: String, defaultValue: String?): String? {
        return if (context != null) context.getSharedPreferences(
            prefsName,
            0
        ).getString(key, defaultValue) else defaultValue
    }

    /**
     * Sets the value for the given key.
     *
     * @param key   The key.
     * @param value The value.
     */
    private fun putIntPref(key: String, value: Int) {
        if (context != null) {
            val editor: Editor = context.getSharedPreferences(prefsName, 0).edit()
            editor.putInt(key, value)
            // apply writes to disk asynchronously, but the new value is visible at once to readers
            // of the same SharedPreferences.
            editor.apply()
        }
    }

    /**
     * Sets the value for the given key.
     *
     * @param key   The key.
     * @param value The value.
     */
    private fun putLongPref(key: String, value: Long) {
        if (context != null) {
            val editor: Editor = context.getSharedPreferences(prefsName, 0).edit()
            editor.putLong(key, value)
            editor.apply()
        }
    }

    /**
     * Sets the value for the given key.
     *
     * @param key   The key.
     * @param value The value.
     */
    private fun putStringPref(key: String, value: String?) {
        if (context != null) {
            val editor: Editor = context.getSharedPreferences(prefsName, 0).edit()
            editor.putString(key, value)
            editor.apply()
        }
    }

    /**
     * Sets the value for the given key.
     *
     * @param key   The key.
     * @param value The value.
     */
    private fun putBooleanPref(key: String, value: Boolean) {
        if (context != null) {
            val editor: Editor = context.getSharedPreferences(prefsName, 0).edit()
            editor.putBoolean(key, value)
            editor.apply()
        }
    }

    /**
     * @return {@code Boolean} whether use the app's certificate for customized SSL socket factory.
     */
    val isUseAppCertForCustomSslSocketFactory: Boolean
        get() = getBooleanPref("useEMTCertForCustomSslSocketFactory", false)

    /**
     * @return {@code Boolean} whether the flag is enabled by default.
     */
    val isFlagEnabledByDefault: Boolean
        get() = if (containsKey("oQsZTf76ECeCkEHx")) getBooleanPref(
            "oQsZTf76ECeCkEHx",
            true
        ) else true

    /**
     * Checks if this is the first launch of the current version.
     * If it is the first launch, marks it and returns true. Otherwise, returns false.
     * 
     * @return true if this is the first launch for the current version, false otherwise
     */
    fun checkAndMarkFirstLaunch(): Boolean {
        // The version string is part of the key, e.g. "HasLaunchedOnce_1.8.1". Changing it makes
        // every install report a first launch once more.
        val versionName = "1.8.1"
        // Unlike the other accessors, this throws NullPointerException when the store was created
        // with a null context.
        val googleFlamingoPreferences = context!!.getSharedPreferences(prefsName, 0)
        val firstLaunchKey = "HasLaunchedOnce_$versionName"
        
        // Check if we've already launched on this version
        val hasLaunchedOnce = googleFlamingoPreferences.getBoolean(firstLaunchKey, false)
        return if (!hasLaunchedOnce) {
            // This is the first launch for this version - mark it in the preferences
            val editor: Editor = googleFlamingoPreferences.edit()
            editor.putBoolean(firstLaunchKey, true)
            editor.apply()
            true
        } else {
            // This is not the first launch for this version
            false
        }
    }

    /**
     * @return {@code Boolean} whether the Holy Week settings are shown.
     */
    val isHolyWeekSettingsShown: Boolean
        get() = getBooleanPref("mostrar_ajustes_semana_santa", false)

    /**
     * @return {@code Boolean} whether the accessibility help is enabled.
     */
    val isAccessibilityHelpEnabled: Boolean
        get() = getBooleanPref("help_accesibility", false)

    /**
     * @return {@code Boolean} whether the on demand help is enabled.
     */
    val isOnDemandHelpEnabled: Boolean
        get() = getBooleanPref("help_on_demand", true)

    /**
     * @return {@code Boolean} whether the NFC test is shown.
     */
    val isNfcTestShown: Boolean
        get() = getIntPref(
            "show_nfc_test_" + Build.VERSION.SDK_INT,
            -1
        ) != 0

    /**
     * @return {@code Boolean} whether the Holy Week notifications are enabled.
     */
    val isHolyWeekNotificationsEnabled: Boolean
        get() = getBooleanPref("semana_santa_notificaciones", false)

    /**
     * @return {@code Boolean} whether the Holy Week activation is enabled.
     */
    val isHolyWeekActivationEnabled: Boolean
        get() = getBooleanPref("semana_santa_activacion", false)

    /**
     * @return {@code Boolean} whether the Holy Week monitoring is enabled.
     */
    val isHolyWeekMonitoringEnabled: Boolean
        get() = getBooleanPref("semana_santa_monitorizacion", false)

    /**
     * @return {@code Boolean} whether the Mifare Classic is supported.
     */
    val mifareClassicSupport: Boolean?
        get() {
            // Tri-state per SDK level: 0 is false, 1 is true, and -1 (never stored) gives null for
            // unknown.
            val pref: Int = getIntPref(
                "mifare_classic_support_" + Build.VERSION.SDK_INT,
                -1
            )
            return when (pref) {
                0 -> false
                1 -> true
                else -> null
            }
        }

    /**
     * @return {@code Boolean} whether the secondary flag is enabled by default.
     */
    val isSecondaryFlagEnabled: Boolean
        get() = if (containsKey("wtVmQ9FRKZ3w2eKu")) getBooleanPref(
            "wtVmQ9FRKZ3w2eKu",
            false
        ) else false

    /**
     * @param selectedValue Whether the flag is enabled by default.
     */
    fun setFlagEnabledByDefault(selectedValue: Boolean) {
        putBooleanPref("oQsZTf76ECeCkEHx", selectedValue)
    }

    var bluetoothNeverAskAgain: Boolean?
        /**
         * @return
         * {Boolean} whether the bluetooth prompt must not be shown again.
         */
        get() = getBooleanPref("bluetooth_never_ask_again", false)
        /**
         * @param value Whether the bluetooth prompt must not be shown again.
         */
        set(value) {
            // A null value throws through the !!.
            putBooleanPref("bluetooth_never_ask_again", value!!)
        }

    var webTronoKey: String?
        /**
         * @return The web key for a Trono.
         */
        get() = getStringPref("clave_web_trono", "")
        /**
         * @param key The web key to set.
         */
        set(key) {
            putStringPref("clave_web_trono", key)
        }

    var contrast: Int
        /**
         * @return The enabled contrast level.
         */
        get() = getIntPref("contrast", 0)
        /**
         * @param contrast The contrast level to set.
         */
        set(contrast) {
            putIntPref("contrast", contrast)
        }

    val cachedValue: String?
        /**
         * @return The cached value as a string.
         */
        get() = if (containsKey("1lMX8UuFddQKdJF5")) getStringPref(
            "1lMX8UuFddQKdJF5",
            ""
        ) else null

    /**
     * @param difference The power difference for the device.
     */
    fun setPowerDifference(difference: Int) {
        putIntPref("diferencia_potencia", difference)
    }

    /**
     * @param defaultApplicationTheme The default application theme to set.
     */
    fun setDefaultApplicationTheme(defaultApplicationTheme: String) {
        putStringPref("default_application_theme", defaultApplicationTheme)
    }

    var visibilityTime: Int
        /**
         * @return The trono visibility time.
         */
        get() = getIntPref("tiempo_visibilidad_trono", 5)
        /**
         * @param visibilityTime The visibility time to set.
         */
        set(visibilityTime) {
            putIntPref("tiempo_visibilidad_trono", visibilityTime)
        }

    fun setCachedValue(newValue: String) {
        putStringPref("1lMX8UuFddQKdJF5", newValue)
    }

    /**
     * False when there is no context, so the containsKey-guarded getters then return their
     * fallback.
     */
    fun containsKey(key: String): Boolean {
        return if (context != null) context.getSharedPreferences(prefsName, 0)
            .contains(key) else false
    }

    /**
     * @param isTestPerformed Whether the device has performed the NFC test or not.
     */
    fun setNfcTestShown(isTestPerformed: Boolean) {
        putIntPref(
            "show_nfc_test_" + Build.VERSION.SDK_INT,
            if (isTestPerformed) 1 else 0
        )
    }

    /**
     * @param enabled Whether Holy Week settings are shown or not.
     */
    fun setHolyWeekSettingsShown(enabled: Boolean) {
        putBooleanPref("mostrar_ajustes_semana_santa", enabled)
    }

    /**
     * @param enabled Whether the home infotronos are shown or not.
     */
    fun setHomeInfoTronosShown(enabled: Boolean) {
        putBooleanPref("mostrar_home_infotronos", enabled)
    }

    /**
     * @param enabled Whether on demand help is enabled or not.
     */
    fun setOnDemandHelpEnabled(enabled: Boolean) {
        putBooleanPref("help_on_demand", enabled)
    }

    /**
     * @param enabled Whether accessibility help is enabled or not.
     */
    fun setAccessibilityHelpEnabled(enabled: Boolean) {
        putBooleanPref("help_accesibility", enabled)
    }

    /**
     * @param isSupported Whether Mifare Classic is supported by the device.
     */
    fun setMifareClassicSupport(isSupported: Boolean?) {
        // A null argument throws; only true or false can be stored, never the unknown state.
        putIntPref(
            "mifare_classic_support_" + Build.VERSION.SDK_INT,
            if (isSupported!!) 1 else 0
        )
    }

    var firebaseId: String?
        /**
         * @return The firebase id of the device.
         */
        get() = getStringPref("id_firebase", "")
        /**
         * @param id The id to set for the device.
         */
        set(id) {
            putStringPref("id_firebase", id!!)
        }

    /**
     * @param isFirst Whether this is the first firebase instance Id generation.
     */
    fun setFirstIdFirebaseFlag(isFirst: Boolean) {
        putBooleanPref("first_id_firebase", isFirst)
    }

    /**
     * @param enabled Whether Holy Week notifications are enabled or not.
     */
    fun setHolyWeekNotificationsEnabled(enabled: Boolean) {
        putBooleanPref("semana_santa_notificaciones", enabled)
    }

    /**
     * @param enabled Whether Holy Week activation is enabled or not.
     */
    fun setHolyWeekActivationEnabled(enabled: Boolean) {
        putBooleanPref("semana_santa_activacion", enabled)
    }

    /**
     * @param enabled Whether Holy Week monitoring is enabled or not.
     */
    fun setHolyWeekMonitoringEnabled(enabled: Boolean) {
        putBooleanPref("semana_santa_monitorizacion", enabled)
    }

    /**
     * @param period The activation period to set.
     */
    fun setActivationPeriod(period: String?) {
        putStringPref("periodo_activacion", period)
    }

    /**
     * @param period The monitoring period to set.
     */
    fun setMonitoringPeriod(period: String?) {
        // A null period throws here, whereas setActivationPeriod accepts null and removes the key.
        putStringPref("periodo_monitorizacion", period!!)
    }

    /**
     * @param isDebugTracking Whether debug tracking is enabled or not.
     */
    fun setDebugTrackingEnabled(isDebugTracking: Boolean) {
        putBooleanPref("debug_seguimiento", isDebugTracking)
    }

    fun isDebugTrackingEnabled(): Boolean =
        getBooleanPref("debug_seguimiento", false)

    /**
     * @param forceTls Whether TLS 1.2 is forced or not.
     */
    fun setForceTlsV12(forceTls: Boolean) {
        putBooleanPref("forcetlsv1.2", forceTls)
    }

    val isForceTlsV12: Boolean
        get() = getBooleanPref("forcetlsv1.2", false)

    /**
     * @param enabled Whether a secondary flag key is enabled by default.
     */
    fun setSecondaryFlagEnabled(enabled: Boolean) {
        putBooleanPref("wtVmQ9FRKZ3w2eKu", enabled)
    }

    /**
     * @param value Whether the inside-out prompt must not be shown again.
     */
    fun setInsideOutNeverAskAgain(value: Boolean?) {
        putBooleanPref("inside_out_never_ask_again", value!!)
    }

    val insideOutNeverAskAgain: Boolean?
        get() = getBooleanPref("inside_out_never_ask_again", false)

    /**
     * @param value Whether the confirmation dialog before showing the ticket QR is shown or not.
     */
    fun setTicketQrConfirmationNeverAskAgain(value: Boolean) {
        putBooleanPref("ticket_qr_confirmation_never_ask_again", value)
    }

    val isTicketQrConfirmationNeverAskAgain: Boolean
        get() = getBooleanPref("ticket_qr_confirmation_never_ask_again", false)

    /**
     * @param value Whether should show the expired tickets qr categorized or not.
     */
    fun setTicketQrShowExpired(value: Boolean) {
        putBooleanPref("ticket_qr_show_expired", value)
    }

    val isTicketQrShowExpired: Boolean
        get() = getBooleanPref("ticket_qr_show_expired", true)

    /**
     * @return Whether this is the first firebase instance Id generation.
     */
    val isFirstIdFirebaseFlag: Boolean
        get() = getBooleanPref("first_id_firebase", false)

    var holyWeekLastCheck: Long
        /**
         * @return The last Holy Week check time.
         */
        get() = getLongPref("semana_santa_ultima_comprobacion", 0)
        /**
         * @param holyWeekLastCheck The last Holy Week time check to set.
         */
        set(holyWeekLastCheck) {
            putLongPref("semana_santa_ultima_comprobacion", holyWeekLastCheck)
        }
    var holyWeekLastAnnouncedYear: Int
        /**
         * @return The last announced year for a certain Holy Week.
         */
        get() = getIntPref("semana_santa_ultima_anno_anunciado", 0)
        /**
         * @param lastAnnouncedYear The last announced year for a certain Holy Week.
         */
        set(lastAnnouncedYear) {
            putIntPref("semana_santa_ultima_anno_anunciado", lastAnnouncedYear)
        }

    var holyWeekUrl: String?
        get() = getStringPref("url_semana_santa", "")
        set(url) {
            putStringPref("url_semana_santa", url)
        }

    /**
     * @param value Whether the app's certificate must be used with a custom ssl socket factory.
     */
    fun setUseAppCertForCustomSslSocketFactory(value: Boolean) {
        putBooleanPref("useEMTCertForCustomSslSocketFactory", value)
    }

    /**
     * Sets the one click alias.
     *
     * @param alias The one click alias to set.
     */
    fun setOneClickAlias(alias: String?) {
        putStringPref("one_click_alias", alias)
    }

    /**
     * Saves the one click values.
     *
     * @param values The one click values to set.
     */
    fun saveOneClickValues(values: Array<String?>?) {
        // The size and all values go through one editor, so a single apply commits them together.
        if (context != null) {
            val pref: SharedPreferences = context.getSharedPreferences(prefsName, 0)
            val editor: Editor = pref.edit()
            if (values != null) {
                // Entries beyond a smaller new size stay in the file but are never read, because
                // the reader stops at one_click_size. A null element removes its key, and it reads
                // back as null. For example, ["a", null] stores size 2 and one_click_values_0 =
                // "a".
                editor.putInt("one_click_size", values.size)
                for (i in values.indices) {
                    val value: String? = values[i]
                    editor.putString(
                        "one_click_values_" + i,
                        value
                    )
                }
            } else {
                editor.putInt("one_click_size", 0)
            }
            editor.apply()
        }
    }

    /**
     * @return The stored one click values.
     */
    val oneClickValues: Array<String?>?
        get() {
            if (context != null) {
                // Get the one click values.
                val pref: SharedPreferences = context.getSharedPreferences(prefsName, 0)
                // Nothing saved gives size 0 and an empty array; null is returned only without a
                // context.
                val size: Int = pref.getInt("one_click_size", 0)
                val oneClickValues: Array<String?> = arrayOfNulls<String>(size)
                for (i in 0 until size) {
                    oneClickValues[i] = pref.getString("one_click_values_" + i, null)
                }
                return oneClickValues
            }
            return null
        }

    /**
     * @return The stored one click alias.
     */
    val oneClickAlias: String?
        get() {
            // Get the one click alias.
            return getStringPref("one_click_alias", "")
        }

    /**
     * Null when never set or without a context, so -1 is not a stored marker.
     */
    val timestampOne: Long?
        get() = if (containsKey("ujaSisdDfsuXEOPa")) getLongPref(
            "ujaSisdDfsuXEOPa",
            -1
        ) else null

    fun setTimestampOne(timestamp: Long) {
        putLongPref("ujaSisdDfsuXEOPa", timestamp)
    }

    val timestampTwo: Long?
        get() = if (containsKey("poWE5HKxal9gsXdF")) getLongPref(
            "poWE5HKxal9gsXdF",
            -1
        ) else null

    fun setTimestampTwo(timestamp: Long) {
        putLongPref("poWE5HKxal9gsXdF", timestamp)
    }

    companion object {
        /**
         * Shared preferences name.
         */
        private const val prefsName = "emt-data-store"

        /***
         * Instance for this class.
         */
        private var instance: PreferencesStore? = null

        /**
         * Reads a separate file, "m_shared_prefereces", not this store's file. It is static so it
         * works without an instance.
         */
        fun isCloseServiceRequested(context: Context): Boolean {
            val preferences: SharedPreferences = context.getSharedPreferences(
                "m_shared_prefereces",
                Context.MODE_PRIVATE
            )
            return preferences.getBoolean(
                "shared_preferences_close_service",
                false
            )
        }

        /**
         * The first caller's context is kept for the whole process and later arguments are
         * ignored. If that first context is null, the store stays inert. Creation is
         * unsynchronized.
         */
        fun getInstance(context: Context?): PreferencesStore {
            if (instance == null) {
                instance = PreferencesStore(context)
            }
            return instance as PreferencesStore
        }
    }
}
