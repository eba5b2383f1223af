/*
 * Keeps the user's session and preferences in memory and mirrors them to private
 * SharedPreferences. On first access, the init block reads the stored token, id and settings.
 * saveUser and saveUserLanguage write values back, and clearSession either wipes the store or
 * marks it. The fetch methods call the API with userId and report through callbacks. Language
 * falls back to the device locale, and the locale and website helpers both derive from
 * getUserLanguage.
 */
package com.landeria.app.misc

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.landeria.app.api.API
import com.landeria.app.api.routeAsyncToUI
import com.landeria.app.base.MainApplication
import com.landeria.app.model.OSUser
import com.landeria.app.utils.magic
import com.landeria.app.utils.noMagic
import io.reactivex.subjects.BehaviorSubject
import java.util.Locale

object OSUserManager {

    private val sp: SharedPreferences = MainApplication.applicationContext().getSharedPreferences(PackageInfo().packageName, Context.MODE_PRIVATE)

    var userToken: String? = null
    var userId: Int? = 0
    private var userLanguage: String? = null
    var signUpUser: OSUser? = null
    var currentUser: OSUser? = null
    var hasReadTerms = false
    var isFingerprintEnabled = false
    var isLoggedIn = false
    var isLoggedOutWithFingerprint = false

    val onUserUpdated: BehaviorSubject<OSUser> = BehaviorSubject.create()

    /**
     * Runs after the property initializers above, so the loaded values replace their defaults;
     * placed above those declarations, the defaults would overwrite what was loaded.
     */
    init {
        loadUser()
        loadUserSettings()
    }

    // Token and user id are stored obfuscated via magic()/noMagic()
    fun saveUser(user: OSUser) {
        val editor = sp.edit()
        userToken = user.token
        userId = user.user_id
        editor.putString("ut", userToken?.magic())
        // A null userId writes null for "ud", which removes that key, so the next loadUser finds
        // only "ut" and leaves the user logged out.
        editor.putString("ud", userId?.toString()?.magic())
        editor.apply()
        isLoggedIn = true
    }

    private fun loadUser() {
        val token = sp.getString("ut", null)?.noMagic()
        val userId = sp.getString("ud", null)?.noMagic()
        // Both keys must be present, and a stored id that is not numeric makes toInt throw.
        if (token != null && userId != null) {
            isLoggedIn = true
            userToken = token
            this.userId = userId.toInt()
        }
    }

    private fun loadUserSettings() {
        // Only the language is encoded; the three flags are stored as plain booleans.
        userLanguage = sp.getString("ul", null)?.noMagic()
        hasReadTerms = sp.getBoolean("uhrt", false)
        isFingerprintEnabled = sp.getBoolean("uefp", false)
        isLoggedOutWithFingerprint = sp.getBoolean("ulowfp", false)
    }

    fun saveUserLanguage(lang: String) {
        val editor = sp.edit()
        editor.putString("ul", lang.magic())
        editor.apply()
        userLanguage = lang
    }

    fun getUserLanguage(): String {
        return userLanguage ?: run {
            // With no saved language, device zh_CN gives "zh-CN", zh_HK or zh_TW gives "zh-TW",
            // and fr_FR gives "en".
            if (Locale.getDefault().language == "zh") {
                when(Locale.getDefault().country) {
                    "CN" -> "zh-CN"
                    else -> "zh-TW"
                }
            } else {
                "en"
            }
        }
    }

    fun getUserLocale(): Locale {
        return when(getUserLanguage()) {
            "zh-CN" -> Locale("zh", "CN")
            "zh-TW" -> Locale("zh", "HK")
            else -> Locale("en")
        }
    }

    fun getUserLanguageForWebsite(): String {
        return when(getUserLanguage()) {
            "zh-CN" -> "zh-cn"
            "zh-TW" -> "zh-tw"
            else -> "en-us"
        }
    }

    fun clearSession() {
        val editor = sp.edit()
        currentUser = null
        LoginManager.getInstance().logOut()
        // Without fingerprint, every stored key is cleared, including language and terms. With it,
        // the stored token stays and only the logged-out flag is set. userToken and userId stay in
        // memory either way.
        if (!isFingerprintEnabled) {
            isLoggedIn = false
            editor.clear()
        } else {
            editor.putBoolean("ulowfp", true)
            isLoggedOutWithFingerprint = true
        }
        editor.apply()
    }

    fun fetchUserInfo(completed: (OSUser?) -> Unit = {}) {
        this.userId?.let { id ->
            API.getMe(id).routeAsyncToUI().subscribe({
                // Any non-200 status ends the session, and a 200 with no body never calls
                // completed.
                if (it.code() == 200) {
                    it.body()?.let { user ->
                        currentUser = user
                        onUserUpdated.onNext(user)
                        completed(user)
                    }
                } else {
                    this.clearSession()
                    completed(null)
                }
            }, { completed(null) })
        } ?: completed(null)
    }

    fun fetchExpiryCount(result: (Int) -> Unit) {
        this.userId?.let { id ->
            API.getProuctExpiryCount(id).routeAsyncToUI()
                    .subscribe({
                        if (it.code() == 200) {
                            it.body()?.let { response ->
                                result(response.owned_product_expiry_count)
                            }
                        } else {
                            // Non-200 statuses, errors and a null userId all report 0.
                            result(0)
                        }
                    }, {
                        result(0)
                    })
        } ?: run {
            result(0)
        }
    }

    val facebookCallbackManager: CallbackManager = CallbackManager.Factory.create()


}
