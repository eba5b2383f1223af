/*
 * Runs the app's main screen: a five-tab bottom navigation bar over a fragment container, both
 * built in code by setupUI and then configured in viewDidLoad. viewDidLoad relies on setupUI
 * having already assigned bottomNav and frameLayout. When a tab is chosen, every icon is reset and
 * the chosen one is marked active. Then either switchTab swaps the fragment in the container, or,
 * for the scan tab, a scanner activity opens and the previous tab is restored a second later.
 * Event-bus subscriptions open product details and refresh the expiry badge on tab 3 and the
 * launcher icon, and they are dropped in onDestroy.
 */
package com.landeria.app.base

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import cafe.adriel.kbus.KBus

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.landeria.app.R
import com.landeria.app.home.main.HomeFragment
import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.GoToProductDetailEvent
import com.landeria.app.model.ShouldFetchBadgeEvent
import com.landeria.app.product.detail.OwnedProductsFragment
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.detail.SavedProductsFragment
import com.landeria.app.profile.ProfileFragment
import com.landeria.app.scan.ScannerActivity
import com.landeria.app.utils.MarginPosition
import com.landeria.app.utils.c
import com.landeria.app.utils.margin
import com.landeria.app.utils.s
import com.landeria.app.utils.show

import me.leolin.shortcutbadger.ShortcutBadger

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.wrapContent

class MainActivity : BaseVmActivity<MainViewModel>() {

    lateinit var bottomNav : AHBottomNavigation
    lateinit var frameLayout : FrameLayout
    lateinit var rootView : RelativeLayout
    /**
     * Generated once per instance and used both as the FrameLayout's id and as the target of every
     * replace in switchTab, so the two always match.
     */
    var containerId = View.generateViewId()
    val REQUEST_IMAGE_CAPTURE = 1
    val REQUEST_CAMERA_PERMISSION = 2
    /**
     * The single home instance, reused by switchTab for tab 0 and reached into by onActivityResult
     * and onBackPressed, so those must not run before viewDidLoad assigns it.
     */
    lateinit var homeFragment : HomeFragment
    /**
     * When true, switchTab builds a fresh fragment even if one with the same tag already exists.
     */
    var forceResetFragment = false
    /**
     * Captured at the start of each tab selection so the scan tab can put the earlier tab and its
     * icon back.
     */
    internal var lastTabIndex = 0
    internal var lastTabDrawable: Drawable? = null


    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(MainViewModel::class.java)

        val item1 = AHBottomNavigationItem(s(this, R.string.nav_home).toUpperCase(),     R.drawable.nav_inactive_home)
        val item2 = AHBottomNavigationItem(s(this, R.string.nav_saved).toUpperCase(),    R.drawable.nav_inactive_wishlist)
        val item3 = AHBottomNavigationItem(s(this, R.string.nav_scan).toUpperCase(),     R.drawable.nav_inactive_camera_scan)
        val item4 = AHBottomNavigationItem(s(this, R.string.nav_owned).toUpperCase(),     R.drawable.nav_inactive_purchase_log)
        val item5 = AHBottomNavigationItem(s(this, R.string.nav_profile).toUpperCase(),   R.drawable.nav_inactive_profile)
        homeFragment = HomeFragment()

        // The order here fixes indices 0 to 4, which the listener, switchTab and the badge on
        // index 3 all depend on.
        bottomNav.addItems(listOf(item1, item2, item3, item4, item5))

        val typeface = ResourcesCompat.getFont(this, R.font.nova_semibold)!!
        bottomNav.setTitleTypeface(typeface)
        bottomNav.setBehaviorTranslationEnabled(false)
        bottomNav.accentColor = c(R.color.colorAccent)
        bottomNav.inactiveColor = c(R.color.warm_grey)
        bottomNav.setForceTint(false)
        // Sizes are converted from dp to pixels: 10 for the active title and 9 for inactive ones.
        bottomNav.setTitleTextSize(bottomNav.context.dip(10).toFloat(), bottomNav.context.dip(9).toFloat())
        bottomNav.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW

        // set listeners
        bottomNav.setOnTabSelectedListener { position, wasSelected ->
            lastTabIndex = bottomNav.currentItem
            lastTabDrawable = bottomNav.getItem(bottomNav.currentItem).getDrawable(this)

            // All five icons go back to inactive, so afterwards only the chosen tab carries an
            // active icon.
            bottomNav.getItem(0).setDrawable(R.drawable.nav_inactive_home)
            bottomNav.getItem(1).setDrawable(R.drawable.nav_inactive_wishlist)
            bottomNav.getItem(2).setDrawable(R.drawable.nav_inactive_camera_scan)
            bottomNav.getItem(3).setDrawable(R.drawable.nav_inactive_purchase_log)
            bottomNav.getItem(4).setDrawable(R.drawable.nav_inactive_profile)

            val drawableID = when(position) {
                0 -> R.drawable.nav_active_home
                1 -> R.drawable.nav_active_wishlist
                2 -> R.drawable.nav_active_camera_scan
                3 -> R.drawable.nav_active_purchase_log
                4 -> R.drawable.nav_active_profile
                else -> -1
            }

            // Scan never swaps a fragment; switchTab has no case for index 2.
            if(position == 2) {
                val intent = Intent(this, ScannerActivity::class.java)
                intent.putExtra("enable_ocr", true)
                // A negative request code makes this behave like startActivity, so no result comes
                // back.
                startActivityForResult(intent, -1)

                // Restore the previously selected tab once the scanner has opened
                Handler().postDelayed({
                    runOnUiThread {
                        bottomNav.getItem(lastTabIndex).setDrawable(lastTabDrawable)
                        bottomNav.setCurrentItem(lastTabIndex, false)
                    }
                }, 1000)
            }
            else {
                bottomNav.getItem(position).setDrawable(drawableID)
                switchTab(position)
            }
            return@setOnTabSelectedListener true
        }

        // While the keyboard is open, the bar is hidden and the container's bottom margin drops to
        // 0; when it closes, the margin returns to the bar's height.
        KeyboardVisibilityEvent.setEventListener(this) { isOpen ->
            frameLayout.margin(if(isOpen) 0 else resources.getDimension(R.dimen.bottom_navigation_height).toInt(), MarginPosition.BOTTOM)
            bottomNav.show = !isOpen
        }

        frameLayout.margin(resources.getDimension(R.dimen.bottom_navigation_height).toInt(), MarginPosition.BOTTOM)
        // Setting the item this way goes through the tab listener, which loads the home fragment
        // via switchTab(0).
        bottomNav.currentItem = 0

        KBus.subscribe<GoToProductDetailEvent>(this) { event ->
            Handler().postDelayed({
                val intent = Intent(this, ProductDetailsActivity::class.java)
                intent.putExtra("product_id", event.product.product_id)
                startActivityForResult(intent, -1)
            }, 500)
        }

        // Badge refreshes come both from the bus and once at start-up.
        KBus.subscribe<ShouldFetchBadgeEvent>(this) { updateExpiryCount() }
        updateExpiryCount()

        handleDeepLink()
        val action = intent.getStringExtra("action")
        // Any non-empty "action" extra opens tab 3, the owned list.
        if(!action.isNullOrEmpty()) bottomNav.currentItem = 3
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops both subscriptions made in viewDidLoad, which are keyed to this activity.
        KBus.unsubscribe(this)
    }

    // The home tab asks this activity for speech input, so the recogniser's answer lands here.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to the home fragment, whatever its request code.
        homeFragment.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * super is not called, so back only clears the home tab's menu and search text and does
     * nothing on other tabs.
     */
    override fun onBackPressed() {
        if(bottomNav.currentItem == 0) {
            if(homeFragment.ui.inMenu) homeFragment.ui.showDataBaseMenu(false)
            if(homeFragment.ui.searchBar.searchField.text.length > 0) homeFragment.ui.searchBar.searchField.setText("")
        }
    }

    override fun setupUI() {
        super.setupUI()

        rootView = relativeLayout {
            backgroundColor = c(R.color.background)

            // Lets the layout take focus in touch mode
            isFocusableInTouchMode = true

            // The bar is built through ankoView with theme 0 and gets a generated id.
            bottomNav = ankoView({ AHBottomNavigation(it) }, theme = 0) {
                this.id = View.generateViewId()
            }.lparams(width = matchParent, height = wrapContent) {
                alignParentBottom()

            }


            frameLayout = frameLayout {
                this.id = containerId
            }.lparams(width = matchParent, height = matchParent) {
                // The container is aligned to the bottom with a margin equal to the bar's height,
                // so it ends just above the bar.
                alignParentBottom()
                bottomMargin = this@relativeLayout.resources.getDimension(R.dimen.bottom_navigation_height).toInt()
            }
        }

    }



    //
    // ====== FRAGMENT SWITCHING ======
    //

    internal fun switchTab(index: Int) {
        // Out-of-range indices give a null tag.
        val tag = when (index) {
            0 -> "home"
            1 -> "saved"
            2 -> "scan"
            3 -> "owned"
            4 -> "profile"
            else -> null
        }
        val ft = supportFragmentManager.beginTransaction()
        val fragmentToReplace = supportFragmentManager.findFragmentByTag(tag )
        // Index 2 matches no branch, so the transaction may carry no replace yet is still added to
        // the back stack and committed.
        if (fragmentToReplace == null || forceResetFragment) {
            when (index) {
                0 -> ft.replace(containerId, homeFragment, tag )
                1 -> ft.replace(containerId, SavedProductsFragment(), tag )
                3 -> {
                    ft.replace(containerId, OwnedProductsFragment(), tag )
                    updateExpiryCount()
                }
                4 -> ft.replace(containerId, ProfileFragment(), tag )
            }
        }
        else {
            // Cast and manually set initialized.
            val baseFrag = fragmentToReplace as BaseFragment
            // A reused fragment is marked initialized before being put back.
            baseFrag.initialized = true
            ft!!.replace(containerId, fragmentToReplace, tag )
        }

        // Every switch is pushed onto the back stack under its tab's tag.
        ft!!.addToBackStack(tag )
        ft!!.commit()
    }


    //
    // ====== DEEP LINKING
    //

    private fun handleDeepLink() {
        val productId = OSGlobal.deepLinkProductId
        if(productId != null) {
            val intent = Intent(this, ProductDetailsActivity::class.java)
            intent.putExtra("product_id", productId)
            startActivityForResult(intent, -1)

            // Both deep-link fields are cleared after launching, so the same link opens details
            // only once.
            OSGlobal.deepLinkHost = null
            OSGlobal.deepLinkProductId = null
        }
    }

    private fun updateExpiryCount() {
        // A non-zero count sets both the launcher badge and the notification on tab 3; zero clears
        // both.
        OSUserManager.fetchExpiryCount({
            if(it != 0) {
                ShortcutBadger.applyCount(this, it)
                bottomNav.setNotification(it.toString(), 3)
            } else {
                bottomNav.setNotification("", 3)
                ShortcutBadger.removeCount(this)
            }
        })
    }
}
