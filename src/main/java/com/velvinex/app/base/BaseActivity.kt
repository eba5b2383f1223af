/*
 * Provides a shared base for screens. onCreate sets up crash reporting, locks portrait below
 * Android O, and then calls the subclass hooks setupUI and viewDidLoad in that order. Subclasses
 * reuse its helpers for the keyboard, transition animations, alert dialogs, a progress HUD held in
 * hud, and opening URLs or speech input. Network failures go through showNetworkError or
 * showNetworkErrorWithRetry; the second is gated by showingNetworkErrorCount so repeated failures
 * do not stack dialogs.
 */
package com.velvinex.app.base

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import com.crashlytics.android.Crashlytics
import com.jaeger.library.StatusBarUtil
import com.kaopiz.kprogresshud.KProgressHUD
import com.landeria.app.R
import com.landeria.app.share.BrowserActivity
import com.landeria.app.utils.AndroidBug5497Workaround
import com.landeria.app.utils.lets
import com.landeria.app.utils.s
import com.landeria.app.utils.softPadHeightDP
import io.fabric.sdk.android.Fabric
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

open class BaseActivity : AppCompatActivity() {
    /**
     * Set to this in onCreate before the hooks run, so code inside apply blocks and lambdas can
     * reach the activity, as openURL does.
     */
    lateinit var self: BaseActivity
    var hud: KProgressHUD? = null
    /**
     * Counts open retry dialogs. showNetworkErrorWithRetry raises it when it shows a dialog, and
     * each way out (cancel, Cancel button, Try again) lowers it, so it is back to 0 once the
     * dialog is gone.
     */
    var showingNetworkErrorCount = 0
    val disposeBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fabric.with(this, Crashlytics())

        // Lock orientation to portrait below Android O
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // self must be set before setupUI and viewDidLoad, because subclass overrides run inside
        // those hooks and may read it.
        self = this
        setupUI()
        viewDidLoad(savedInstanceState)

        if (softPadHeightDP > 0) AndroidBug5497Workaround.assistActivity(this)
    }

    override fun onStop() {
        super.onStop()
    }

    open fun setupUI() {}

    open fun viewDidLoad(savedInstanceState: Bundle?) {}

    fun useTransparentStatusBar() {
        StatusBarUtil.setTranslucent(this, 64)
    }

    fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Targets the focused view; currentFocus is null when nothing has focus.
        imm.showSoftInput(currentFocus, InputMethodManager.SHOW_IMPLICIT)
    }

    fun dismissKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    fun overridePushAnimation() {
        overridePendingTransition(R.anim.activity_push, R.anim.abc_fade_out)
    }

    fun overridePopAnimation() {
        overridePendingTransition(R.anim.abc_fade_out, R.anim.activity_pop)
    }

    fun overrideDismissAnimation() {
        overridePendingTransition(R.anim.abc_fade_out, R.anim.activity_dimiss)
    }

    fun showAlert(title: String, message: String, negativeText: String?, positiveText: String? = null, positiveCallback: ((DialogInterface) -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)

        // The negative button only dismisses the dialog; a null negativeText adds no negative
        // button.
        negativeText?.also { text ->
            builder.setNegativeButton(text) { dialog, _ ->
                dialog.dismiss()
            }
        }

        lets(positiveText, positiveCallback) { text, callback ->
            builder.setPositiveButton(text) { dialog, _ ->
                callback(dialog)
            }
        }

        builder.show()
    }

    fun showNetworkError() {
        hideLoading()
        showAlert(s(R.string.error), s(R.string.error_network_error), s(R.string.okay))
    }

    fun showNetworkErrorWithRetry(retry: () -> Unit) {
        // Returns early while connected, or while a retry dialog is already up, so at most one
        // such dialog shows at a time.
        if (isNetworkAvailable() || showingNetworkErrorCount != 0) return

        AlertDialog.Builder(this)
                .setTitle(s(R.string.warning))
                .setMessage(s(R.string.error_network_error))
                .setOnCancelListener {
                    // A back press or outside tap cancels without touching either button, so the
                    // count has to drop here too.
                    showingNetworkErrorCount--
                }
                .setNegativeButton(s(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                    showingNetworkErrorCount--
                }
                .setPositiveButton(s(R.string.try_again)) { _, _ ->
                    retry()
                    showingNetworkErrorCount--
                }
                .show()

        showingNetworkErrorCount++
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // A connection still being set up counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    fun showLoading(show: Boolean = true) {
        if (!show) {
            hud?.dismiss()
            return
        }
        // Keeps the visible HUD instead of stacking a second spinner over it.
        if (hud != null && hud!!.isShowing) return

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show()
    }

    fun hideLoading() {
        hud?.dismiss()
    }

    fun openURL(url: String?, title: String? = null, useInAppBrowser: Boolean = false) {
        // A null url makes the call do nothing.
        url?.also { _ ->
            val deviceURL = if (url.contains("?"))
                "$url&source=apps"
            else
                "$url?source=apps"

            if (useInAppBrowser) {
                Intent(this, BrowserActivity::class.java).apply {
                    putExtra("url", deviceURL)
                    putExtra("title", title)
                    // A negative request code makes this act like startActivity, so no result
                    // comes back to onActivityResult.
                    startActivityForResult(this, -1, null)
                }.also {
                    overridePushAnimation()
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(deviceURL)).apply {
                    self.startActivity(this)
                }
            }
        }
    }

    fun askSpeechInput() {
        // run returns the value of the last putExtra, which is this same Intent.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).run {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toLanguageTag())
        }

        try {
            // The recognizer's result arrives in onActivityResult under REQUEST_CODE_SPEECH_INPUT.
            // A device with no recognizer throws ActivityNotFoundException, which is caught, so
            // the call then does nothing.
            startActivityForResult(intent, REQUEST_CODE_SPEECH_INPUT)
        } catch (e: ActivityNotFoundException) {
            // Speech to text is not supported
        }
    }

    fun getRootView(): ViewGroup {
        // Takes the first child of the content frame, or that child's own first child if it is a
        // ScrollView. The view reached this way must be a ViewGroup, or the cast throws.
        var v = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        if (v is ScrollView) {
            v = v.getChildAt(0)
        }
        return v as ViewGroup
    }

    /**
     * The request code askSpeechInput sends, so a subclass's onActivityResult can pick out the
     * speech result.
     */
    val REQUEST_CODE_SPEECH_INPUT = 1001

}
