/*
 * Shows the splash screen, loads the app's startup data through the view model, and then decides
 * where the user goes next. viewDidLoad applies the user's locale, requests the init data,
 * subscribes to the view model's LiveData results, and re-requests the data when a
 * NetworkReconnected bus event arrives. A failed request opens a retry dialog. A system response
 * carrying a required version either blocks the app with an update dialog or records any deep link
 * and routes to MainActivity or LandingActivity. The connectivity receiver registered in
 * viewDidLoad is unregistered in onDestroy.
 */
package com.landeria.app.landing

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import cafe.adriel.kbus.KBus
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.base.MainActivity
import com.landeria.app.base.MainApplication
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.NetworkReconnected
import com.landeria.app.model.OSResponse
import com.landeria.app.utils.NetworkChangeReceiver
import com.landeria.app.utils.launchActivity
import com.landeria.app.utils.log
import com.landeria.app.utils.s
import org.jetbrains.anko.setContentView

class SplashActivity : BaseVmActivity<SplashViewModel>() {
  /**
   * Keeps a second network-error dialog from opening while one is up; only the retry button sets
   * it back to false.
   */
  var showingNetworkError = false
  lateinit var ui: SplashUI
  var networkReceiver: NetworkChangeReceiver? = null

  override fun viewDidLoad(savedInstanceState: Bundle?) {
    super.viewDidLoad(savedInstanceState)

    // Registers this instance on the application object as its splash activity.
    MainApplication.applicationContext().splash = this
    val dm = resources.displayMetrics
    val conf = resources.configuration
    // Replaces the configuration locale with the user's locale, so resources looked up after this
    // point resolve in that language.
    conf.locale = OSUserManager.getUserLocale()
    resources.updateConfiguration(conf, dm)
    setupViewModel(SplashViewModel::class.java)

    // Results come back through the LiveData fields observed in subscribeInitDataStatus, which
    // still deliver the latest value even though observers are attached after this call.
    vm.apiInitDataAPI()

    subscribeInitDataStatus()
    // Subscribes with this activity as the key, so every NetworkReconnected post triggers a fresh
    // init request.
    KBus.subscribe<NetworkReconnected>(this) {
      vm.apiInitDataAPI()
    }

    // Listens for connectivity broadcasts; it must stay paired with the unregisterReceiver call in
    // onDestroy.
    networkReceiver = NetworkChangeReceiver()
    val intentFilter = IntentFilter()
    intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
    registerReceiver(networkReceiver, intentFilter)
  }

  override fun onDestroy() {
    super.onDestroy()
    unregisterReceiver(networkReceiver)
  }

  override fun setupUI() {
    super.setupUI()
    ui = SplashUI()
    ui.setContentView(this)
  }

  private fun subscribeInitDataStatus() {
    vm.failedAPIs.observe(this, Observer {

      if (!showingNetworkError) {
        showingNetworkError = true
        AlertDialog.Builder(this)
            .setTitle(this.s(R.string.warning))
            .setMessage(this.s(R.string.error_network_error))
            .setNegativeButton(this.s(R.string.cancel)) { di, _ ->
              di.dismiss()
            }.setPositiveButton(
                this.s(R.string.try_again)) { _: DialogInterface?, _: Int ->
              //retry
              showingNetworkError = false
              vm.apiInitDataAPI()
            }
            .show()
      }
    })

    vm.systemResponse.observe(this, object : Observer<OSResponse.SystemResponse?> {
      override fun onChanged(t: OSResponse.SystemResponse?) {
        // A null response, or one without android_required_version, counts as a failed init and
        // shows the retry dialog.
        if (t?.android_required_version != null) {
          val requiredVersion = t.android_required_version
          log(requiredVersion)
          Thread.sleep(200)
          // Compares the installed versionName against the server's minimum version.
          val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
          val forceUpdate = haveForceUpdate(currentVersion, requiredVersion)
          if (forceUpdate) {
            showHaveForceUpdateDialog()
          } else {
            // Stores the deep link before determineDestination launches the next screen and
            // finishes this one.
            handleDeepLink()
            determineDestination()
          }
        } else {
          showInitFailed()
        }
      }
    })

    vm.copywritingResponse.observe(this, Observer {
      OSGlobal.copywritings = it
    })
  }

  private fun determineDestination() {
    //if user logged in, go to Main, otherwise, landing
    if (OSUserManager.isLoggedIn) {
      // The splash stays open until the user-info callback runs; a null userInfo sends the user to
      // LandingActivity instead of Main.
      OSUserManager.fetchUserInfo { userInfo ->
        userInfo?.let {
          // pass the launching action on to Main
          launchActivity<MainActivity> {
            putExtra("action", intent.getStringExtra("action"))
          }
        } ?: run {
          //if not logged in or error getting user information from server, we bring him to landing page
          launchActivity<LandingActivity>()
        }
        // Runs on both callback branches, so the splash always closes once a destination is
        // launched.
        finish()
      }
    } else {
      //normal, login user not yet logged in
      launchActivity<LandingActivity>()
      finish()
    }
  }

  private fun showInitFailed() {
    AlertDialog.Builder(this)
        .setTitle(R.string.error)
        .setMessage(R.string.error)
        .setPositiveButton(R.string.error)
        { dialog, _ ->
          dialog.dismiss()
          // Dismisses the dialog and repeats the whole init request; the systemResponse observer
          // then runs again.
          vm.apiInitDataAPI()
        }
        .show()
  }

  private fun handleDeepLink() {
    // Without an intent or data URI, no deep link is recorded.
    val appLinkIntent = intent ?: return
    val appLinkData = appLinkIntent.data ?: return
    val host = appLinkData.host
    when (host) {
      "product" -> {
        if (OSUserManager.isLoggedIn) {
          OSGlobal.deepLinkHost = host
          // Takes the first path segment as the product id; for a URI with host product and path
          // /42 this gives 42, and a missing or non-numeric segment gives null.
          OSGlobal.deepLinkProductId = appLinkData.pathSegments.firstOrNull()?.toIntOrNull()
        }
      }
      else -> {
        return
      }
    }
  }

  private fun showHaveForceUpdateDialog() {
    // The dialog can't be cancelled, and its only button opens the store page and finishes, so the
    // app can't move past the splash.
    AlertDialog.Builder(this)
      .setCancelable(false)
      .setTitle(R.string.description_update_1Source_app)
      .setMessage(R.string.description_please_update_to_continous)
      .setPositiveButton(R.string.ok) { _, _ ->
        // go market
        val uri = "https://play.google.com/store/apps/details?id=com.landeria.app"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        finish()
      }
      .show()
  }

  /**
   * Both strings need at least two dot-separated integers, or indexing or toInt throws; a missing
   * third part counts as 0. Example: current 1.2 becomes 1,2,0 and required 1.2.1 becomes 1,2,1,
   * so the micro check returns true.
   */
  private fun haveForceUpdate(currentVersion: String, requiredVersion: String): Boolean {
    val currentArray: List<String> = currentVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
    val currentMajor: Int = currentArray[0].toInt()
    val currentMinor: Int = currentArray[1].toInt()
    val currentMicro: Int
    if (currentArray.size >= 3) {
      currentMicro = currentArray[2].toInt()
    } else {
      currentMicro = 0
    }

    val requiredArray: List<String> = requiredVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
    val requiredMajor: Int = requiredArray[0].toInt()
    val requiredMinor: Int = requiredArray[1].toInt()
    val requiredMicro: Int

    if (requiredArray.size >= 3) {
      requiredMicro = requiredArray[2].toInt()
    } else {
      requiredMicro = 0
    }

    // Compares major, then minor, then micro, each only when the higher parts are equal; an equal
    // or lower required version returns false.
    if (requiredMajor > currentMajor) {
      return true
    } else if(requiredMajor == currentMajor && requiredMinor > currentMinor) {
      return true
    } else if(requiredMajor == currentMajor && requiredMinor == currentMinor && requiredMicro > currentMicro) {
      return true
    }

    return false
  }
}
