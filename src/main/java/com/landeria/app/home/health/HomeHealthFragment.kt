/*
 * Shows a paged, pull-to-refresh list of health conditions from HomeHealthViewModel, and on a
 * non-empty first page overlays a one-time tutorial. viewDidLoad hands the keyword to the view
 * model, starts the first load and wires refresh and load-more to further loads. Every response
 * passes through the conditionsResponse observer. It stops the spinners, offers a retry on null,
 * rebuilds the adapter on page 1 or appends otherwise, and sets hasReachEnd on a short page. ui is
 * lateinit and is set only in setupUI, so that must have run before viewDidLoad or the observer
 * touch it.
 */
package com.landeria.app.home.health

import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.condition.HealthConditionProductActivity
import com.landeria.app.home.main.HomeFragment
import com.landeria.app.misc.OSGlobal
import com.landeria.app.share.ResultRowAdapter
import com.landeria.app.utils.bold
import com.landeria.app.utils.c
import com.landeria.app.utils.click
import com.landeria.app.utils.d
import com.landeria.app.utils.s
import com.landeria.app.utils.semiBold
import com.landeria.app.views.OSButton

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sameBottom
import org.jetbrains.anko.sameRight
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class HomeHealthFragment : BaseVmFragment<HomeHealthViewModel>() {
    lateinit var ui: HomeHealthUI

    /**
     * Parent screen whose ui receives the no-result toggle from the observer.
     */
    var homeFragment: HomeFragment? = null
    /**
     * Read only in viewDidLoad, where it is handed to the view model before the first request.
     */
    var keyword: String? = null

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(HomeHealthViewModel::class.java)

        // Set before apiLoadHealthConditions so that the first request already uses the keyword.
        vm.keyword = keyword
        vm.apiLoadHealthConditions()

        // The page is reset first so the response is handled as page 1 and replaces the adapter,
        // and hasReachEnd is cleared so load-more works again.
        ui.superRecyclerView.setRefreshListener {
            vm.resetPage()
            hasReachEnd = false
            vm.apiLoadHealthConditions()
        }

        // The view model tracks which page is requested, and the observer appends any response
        // whose page is not 1.
        setupLoadMoreListener(ui.superRecyclerView) {
            vm.apiLoadHealthConditions()
        }

        subscribeHealthEffect()
    }

    override fun setupUI(): View {
        ui = HomeHealthUI()
        return ui.createView(AnkoContext.create(context!!, this))
    }

    // ====================================================
    // region Rx Events
    // ====================================================
    private fun subscribeHealthEffect() {
        vm.conditionsResponse.observe(this, Observer {
            ui.superRecyclerView.hideProgress()
            ui.superRecyclerView.hideMoreProgress()
            ui.superRecyclerView.isLoadingMore = false
            ui.superRecyclerView.setRefreshing(false)

            // A null response counts as a failed load, and the retry repeats the same request
            // without resetting the page.
            if (it == null) {
                parentActivity?.showNetworkErrorWithRetry {
                    vm.apiLoadHealthConditions()
                }
                return@Observer
            }

            // An empty list means no results only on page 1, while an empty later page just ends
            // paging.
            homeFragment?.ui!!.showNoResult(it.isEmpty() && vm.page == 1)

            // Rebuilding when page is 1 makes a refresh replace the old rows instead of appending
            // to them.
            if (ui.superRecyclerView.adapter == null || vm.page == 1) {
                // Init adapter
                vm.dataAdapter = ResultRowAdapter(context!!, it)
                ui.superRecyclerView.setAdapter(vm.dataAdapter)

                // Each click opens the product screen with the condition under "condition". A
                // negative request code delivers no result back.
                vm.dataAdapter?.onClickItem?.subscribe { condition ->
                    parentActivity?.let { activity ->
                        val intent = Intent(activity, HealthConditionProductActivity::class.java)
                        intent.putExtra("condition", condition)
                        activity.startActivityForResult(intent, -1, null)
                    }
                    parentActivity?.overridePushAnimation()
                }
            } else {
                vm.dataAdapter?.apply {
                    // Builds a new list from the old items plus the new page, then the notify
                    // below redraws it.
                    items = items + it
                }
            }

            vm.dataAdapter?.notifyDataSetChanged()

            // Fewer items than a full page means the last page was reached
            if (it.count() < OSGlobal.itemPerPage) {
                // With a page size of 20, a response of 19 stops paging, but 20 keeps it on, so an
                // exactly full last page costs one more request that comes back empty.
                hasReachEnd = true
            }

            // Show tutorial
            if (!it.isEmpty() && vm.page == 1) {
                // The delay gives the RecyclerView time to lay out rows, which showTutorial
                // snapshots.
                Handler().postDelayed({
                    showTutorial()
                }, 500)
            }
        })
    }
    // endregion

    // ====================================================
    // region Tutorial
    // ====================================================
    internal fun showTutorial() {
        val sharePref = activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        // The key is saved once the overlay is built, so the tutorial appears at most once per
        // stored preference.
        if (vm.haveShownTutorial(sharePref, "tutorial_home_health")) {
            return
        }

        (activity as? BaseActivity)?.getRootView()?.apply {
            // The full-screen dimmed overlay is added to the activity's root view, and elevation
            // 90 keeps it above the content.
            relativeLayout {
                lparams(matchParent, matchParent)
                backgroundColor = c(R.color.black_80)
                elevation = 90f

                // The empty handler consumes taps so the list underneath cannot be used while the
                // overlay is up.
                click {}

                val okButton = ankoView({ OSButton(it, OSButton.ButtonType.normal) }, 0) {
                    id = View.generateViewId()
                    background = d(R.drawable._shape_filled_gradient_button)
                    text = s(R.string.ok_got_it)

                    titleView.typeface = semiBold
                    titleView.textSize = 16f
                    titleView.textColor = c(R.color.white)
                    titleView.setAllCaps(true)

                    // Removing the overlay from the root view is the only way to dismiss it.
                    click { this@apply.removeView(this@relativeLayout) }
                }.lparams(dip(163), dip(42)) {
                    centerHorizontally()
                    topMargin = dip(70)
                }

                textView {
                    typeface = bold
                    textSize = 15f
                    textColor = c(R.color.white)
                    gravity = Gravity.CENTER_HORIZONTAL
                    setText(R.string.tutorial_home_health_desc)
                }.lparams {
                    centerHorizontally()
                    below(okButton)
                    topMargin = dip(115f)
                }


                // Replicate cell view
                val recyclerView = (ui.superRecyclerView.findViewById(R.id.ptr_layout) as SwipeRefreshLayout)
                        .getChildAt(0) as RecyclerView
                // Takes the fourth row attached to the RecyclerView, or the last one when fewer
                // are laid out.
                val item = recyclerView.getChildAt(minOf(3, recyclerView.childCount - 1)) as ViewGroup
                // The CardView is the row's first child, and it is the part copied into the
                // overlay.
                val cell = item.getChildAt(0) as CardView

                // The bitmap matches the cell's current size, and drawing into it captures how the
                // row looks now.
                val bitmap = Bitmap.createBitmap(cell.width, cell.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                cell.draw(canvas)

                val replicateCellView = imageView {
                    id = View.generateViewId()
                    imageBitmap = bitmap
                }.lparams {
                    // Place the copy exactly over the original cell
                    val rect = Rect()
                    // Global visible coordinates are used directly as margins, so the copy lands
                    // over the real row.
                    cell.getGlobalVisibleRect(rect)
                    leftMargin = rect.left
                    topMargin = rect.top
                }

                imageView {
                    imageResource = R.drawable.icon_tutorial_finger
                }.lparams {
                    // The finger icon is aligned to the copy's bottom-right corner, then pushed
                    // 26dp below it and 84dp in from its right edge.
                    sameBottom(replicateCellView)
                    sameRight(replicateCellView)
                    bottomMargin = dip(-26)
                    rightMargin = dip(84)
                }
            }

            // This records the tutorial as shown when it is displayed, not when the user dismisses
            // it.
            vm.setHaveShownTutorial(activity?.let { PreferenceManager.getDefaultSharedPreferences(it)?.edit() }, "tutorial_home_health")
        }
    }
    // endregion
}
