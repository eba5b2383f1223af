/*
 * Shows a web page whose address and navigation title come from the intent extras "url" and
 * "title". setupUI builds the bar above a WebView, viewDidLoad reads the extras, onStart loads the
 * page and onStop puts the user's locale back on the app resources.
 */
package com.landeria.app.share

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.webkit.WebView
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.misc.OSUserManager
import com.landeria.app.utils.c
import com.landeria.app.views.OSNavigationBar
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView

/**
 * A web browser embed in the app for showing web pages.
 */
class BrowserActivity : BaseActivity() {

    lateinit var nav: OSNavigationBar
    lateinit var webView: WebView

    /**
     * This is null when the intent has no "url" extra, and onStart then loads nothing.
     */
    var url: String? = null

    var title: String? = null

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        url = intent.getStringExtra("url")
        // setupUI must already have built nav here, or the lateinit access throws. The extra goes
        // straight to the bar and leaves the title field unset.
        nav.title = intent.getStringExtra("title")
    }

    override fun onStart() {
        super.onStart()
        if (!url.isNullOrEmpty()) {
            // This runs on every start, so coming back to this screen requests url again.
            webView.loadUrl(url)
        }
    }

    override fun onStop() {
        super.onStop()
        // Re-apply the user's locale to the resources
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        conf.locale = OSUserManager.getUserLocale()
        // The current display metrics are passed back unchanged, so only the locale changes.
        res.updateConfiguration(conf, dm)
    }

    override fun setupUI() {
        super.setupUI()
        verticalLayout {
            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                id = View.generateViewId()
            }
            backgroundColor = c(R.color.background)
            webView = webView {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
        }
    }
}
