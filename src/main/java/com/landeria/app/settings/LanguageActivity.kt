/*
 * Builds a settings screen that lists three display languages, marks the stored one, and, once a
 * choice is confirmed, applies its locale and restarts the app from SplashActivity. setupUI lays
 * out the navigation bar and a scroll view holding the three OSSettingItem rows and a grey
 * description, assigning the lateinit view fields. viewDidLoad then wires the row taps and turns
 * the e-mail address in the description into an underlined mailto link. A row tap goes to
 * showConfirmChangeLanguage, whose confirm callback updates row selection and calls
 * changeLanguage, which saves the code through OSUserManager.
 */
package com.landeria.app.settings

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.landing.SplashActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.utils.c
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.withClickableSpan
import com.landeria.app.views.OSNavigationBar
import com.landeria.app.views.OSSettingItem

import java.util.Locale

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomOf
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import timber.log.Timber

class LanguageActivity: BaseActivity() {
    lateinit var nav: OSNavigationBar
    lateinit var scrollView: ScrollView
    private lateinit var itemEnglish: OSSettingItem
    private lateinit var itemTraditionalChinese: OSSettingItem
    private lateinit var itemSimpleChinese: OSSettingItem
    lateinit var descriptionTextView: TextView

    /**
     * Reads the lateinit rows and description assigned in setupUI, so setupUI must already have
     * run; otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        itemEnglish.onClick { showConfirmChangeLanguage("en") }

        itemTraditionalChinese.onClick { showConfirmChangeLanguage("zh-TW") }

        itemSimpleChinese.onClick { showConfirmChangeLanguage("zh-CN") }

        // There is no else branch, so a stored code other than the three listed leaves no row
        // selected.
        when (OSUserManager.getUserLanguage()) {
            "en" -> itemEnglish.isSelected = true
            "zh-CN" -> itemSimpleChinese.isSelected = true
            "zh-TW" -> itemTraditionalChinese.isSelected = true
        }

        // Underline the e-mail address in the description and make it open a mail app
        val text = s(this, R.string.desc_email_us_to_adapt_language)
        val ss = SpannableStringBuilder(text)
        // If the string resource lacks the address, indexOf returns -1, the span becomes -1 to 10
        // and setSpan throws; the catch logs it and the description keeps the plain text set in
        // setupUI.
        val startUnderLine = text.indexOf("a@b.example")
        // 11 is the length of the address, so an address found at index 40 is underlined from 40
        // up to, but not including, 51.
        val endUnderLine = startUnderLine + 11
        try {
            ss.setSpan(UnderlineSpan(), startUnderLine, endUnderLine, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val newText = SpannableString.valueOf(ss)
            newText.withClickableSpan("a@b.example") {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.fromParts("mailto", "a@b.example", null)
                }
                startActivity(intent)
            }
            // LinkMovementMethod is what delivers taps to the clickable span; without it the text
            // shows but does not respond.
            descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            descriptionTextView.text = newText
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Any unrecognized code falls back to English; zh-TW maps to zh_HK and zh-CN to zh_CN. After
     * updating the resources configuration it saves the code as given. It then starts
     * SplashActivity, and finishAffinity finishes this activity and those below it in the task
     * with the same affinity, so the app is rebuilt from the splash screen.
     */
    fun changeLanguage(langCode: String) {
        var locale = Locale("en")
        when (langCode) {
            "zh-TW" -> locale = Locale("zh", "HK")
            "zh-CN" -> locale = Locale("zh", "CN")
            "en"    -> locale = Locale("en")
        }
        val dm = resources.displayMetrics
        val conf = resources.configuration
        conf.locale = locale
        resources.updateConfiguration(conf, dm)
        OSUserManager.saveUserLanguage(langCode)
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }

    /**
     * The alert message is the language name in its own script, and cancel changes nothing. On
     * confirm exactly one row ends up selected, with any code other than zh-TW or zh-CN treated as
     * English, before changeLanguage restarts the app.
     */
    fun showConfirmChangeLanguage(langCode: String) {
        val title = s(this, R.string.change_language)
        var lang = "English"
        when (langCode) {
            "zh-TW" -> lang = "繁體中文"
            "zh-CN" -> lang = "简体中文"
            "en" -> lang = "English"
        }
        showAlert(title, lang, s(this,
            R.string.cancel
        ), s(this,
            R.string.confirm
        ), positiveCallback = {
            when (langCode) {
                "zh-TW" -> {
                    itemEnglish.isSelected = false
                    itemTraditionalChinese.isSelected = true
                    itemSimpleChinese.isSelected = false
                }
                "zh-CN" -> {
                    itemEnglish.isSelected = false
                    itemTraditionalChinese.isSelected = false
                    itemSimpleChinese.isSelected = true
                }
                else -> {
                    itemEnglish.isSelected = true
                    itemTraditionalChinese.isSelected = false
                    itemSimpleChinese.isSelected = false
                }
            }
            changeLanguage(langCode)
        })
    }

    override fun setupUI() {
        super.setupUI()

        relativeLayout {
            // The generated id is what lets the scroll view below be placed with bottomOf(nav).
            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                id = View.generateViewId()
            }.apply {
                title = s(this, R.string.setting_language)
            }

            scrollView = scrollView {
                backgroundColor = c(R.color.background)
                verticalLayout {
                    itemEnglish = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.selection) }, theme = 0) {
                        title = "English"
                    }.lparams {
                        topMargin = dip(10)
                    }

                    itemTraditionalChinese = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.selection) }, theme = 0) {
                        title = "繁體中文"
                    }

                    itemSimpleChinese = ankoView({ OSSettingItem(it, OSSettingItem.ItemType.selection) }, theme = 0) {
                        title = "简体中文"
                        lastItem = true
                    }

                    descriptionTextView = textView {
                        typeface = regular

                        val color = c(R.color.grey_b4)

                        textColor = color
                        textSize = 13.4f
                        letterSpacing = 0.025f
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        // With the link colour equal to the text colour and a transparent
                        // highlight, the clickable address differs from the rest only by its
                        // underline and shows no tap highlight.
                        setLinkTextColor(color)
                        highlightColor = Color.TRANSPARENT

                        // Plain text first; viewDidLoad replaces it with the spanned version.
                        setText(R.string.desc_email_us_to_adapt_language)
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                        topMargin = dip(18)
                        horizontalMargin = dip(65)
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }
            }.lparams {
                width = matchParent
                height = matchParent
                bottomOf(nav)
            }
        }
    }
}
