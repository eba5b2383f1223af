/*
 * Shows a paged list of products for the health condition passed in the intent, and lets the user
 * pick a category, change the sort order, or toggle thumbs up and thumbs down. The sort bar, the
 * category event, the thumb buttons and the scroll listener all feed the view model (page,
 * category, sortBy, withAffect) and reset the paging state they share, which is vm.page,
 * vm.dataAdapter and hasReachEnd. Results come back through vm.productsResponse, whose observer
 * either builds a new adapter or appends to the current one. A one-time tutorial overlay is drawn
 * over the real buttons after the first results arrive.
 */
package com.landeria.app.condition

import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import cafe.adriel.kbus.KBus
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSProduct
import com.landeria.app.model.SelectCategoryEvent
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.share.CoverCategoryActivity
import com.landeria.app.utils.EndlessRecyclerViewScrollListener
import com.landeria.app.utils.c
import com.landeria.app.utils.click
import com.landeria.app.utils.d
import com.landeria.app.utils.gone
import com.landeria.app.utils.regular
import com.landeria.app.utils.s
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.visible
import com.landeria.app.views.OSButton
import io.reactivex.rxkotlin.addTo
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sameLeft
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class HealthConditionProductActivity: BaseVmActivity<HealthConditionProductViewModel>() {

	/**
	 * Assigned in setupUI, so viewDidLoad and every observer depend on setupUI having run first;
	 * reading it earlier throws.
	 */
	lateinit var ui: HealthConditionProductUI

	override fun viewDidLoad(savedInstanceState: Bundle?) {
		super.viewDidLoad(savedInstanceState)

		// Must come before any vm access below.
		setupViewModel(HealthConditionProductViewModel::class.java)

		// A missing "condition" extra leaves this null, which the safe call on the next line
		// tolerates.
		vm.healthCondition = intent.getParcelableExtra("condition")

		ui.titleTextView.text = vm.healthCondition?.health_condition_definition

		subscribeSorting()
		subscribeProducts()

		// scroll listener
		ui.scrollView.viewTreeObserver.addOnScrollChangedListener {
			// At the bottom when the content's bottom edge is within the visible window, e.g.
			// child bottom 2000, height 800, scrollY 1200 gives 2000 <= 2000.
			val view = ui.scrollView.getChildAt(0)
			if (view.bottom <= ui.scrollView.height + ui.scrollView.scrollY) {
				if (!hasReachEnd) {
					// The page is advanced before the request so the request fetches the new page.
					vm.nextPage()
					vm.apiProductsAndHealthCondition()
				}
			}
		}
	}

	override fun setupUI() {
		super.setupUI()

		ui = HealthConditionProductUI().apply {
			setContentView(this@HealthConditionProductActivity)
		}

		ui.categryButton.text = s(R.string.select_category)

		ui.categryButton.onClick {
			val intent = Intent(this@HealthConditionProductActivity, CoverCategoryActivity::class.java)
			intent.putExtra("is_at_home_page", true)
			// A negative request code means no result comes back here; the chosen category arrives
			// through the SelectCategoryEvent subscription in onCreate instead.
			startActivityForResult(intent, -1, null)
		}

		ui.thumbupButton.onClick {
			// Thumbs up maps to withAffect false, and thumbs down to true.
			withAffectButtonsClicked(false)
		}

		ui.thumbDownButton.onClick {
			withAffectButtonsClicked(true)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The pick is posted while this screen is stopped under the picker, so the listener lives
		// until onDestroy.
		KBus.subscribe<SelectCategoryEvent>(this) {
			// The paging reset happens before the new category is stored, so the next load starts
			// again at the first page with a fresh end flag.
			vm.resetPage()
			hasReachEnd = false
			vm.category = it.category
			showLoading()
			ui.categryButton.text = it.category.name
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		KBus.unsubscribe(this)
	}

	private fun subscribeSorting() {
		// Each new sort value drops the old list and adapter and restarts paging; sortBy is
		// assigned last, and it!! throws if a null sort is posted.
		ui.sortBar.sortBy.observe(this, Observer {
			// force reset
			vm.productsResponse.value = null
			vm.dataAdapter = null
			vm.resetPage()
			hasReachEnd = false
			showLoading()

			vm.sortBy = it!!
		})
	}

	private fun subscribeProducts() {
		vm.productsResponse.observe(this, Observer {
			showLoading(false)

			if (it != null) {
				ui.thumbsView.visible()
				ui.resultView.visible()
				ui.chooseCategoryTextView.gone()
				ui.descRow1.text = s(R.string.related_product_containing)
				ui.descRow1.typeface = ui.descRow2.typeface
				ui.descRow1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.descRow2.textSize)
				ui.descRow2.gone()

				//region adapter
				if (ui.recyclerView.adapter != null && vm.page != 1) {
					vm.dataAdapter?.items = (vm.dataAdapter!!.items + it).toList()
				} else {
					vm.dataAdapter = ProductResultsAdapter(this, it)
					ui.recyclerView.adapter = vm.dataAdapter
					vm.dataAdapter?.onClickItem?.subscribe { product ->
						val intent = Intent(this, ProductDetailsActivity::class.java)
						intent.putExtra("product_id", product.product_id)
						startActivityForResult(intent, -1, null)
						overridePushAnimation()
					}?.addTo(disposeBag)
				}

				ui.recyclerView.adapter?.notifyDataSetChanged()
				//endregion

				if (it.size < OSGlobal.itemPerPage) {
					hasReachEnd = true
				}

				// showTutorial reads button sizes and screen positions, which are only valid once
				// layout has happened, and Bitmap.createBitmap throws on a zero width or height.
				Handler().postDelayed({ showTutorial() }, 500)
			} else {
				showNetworkErrorWithRetry {
					vm.apiProductsAndHealthCondition()
				}
			}
		})
	}


	private fun withAffectButtonsClicked(withAffect: Boolean) {
		// Tapping the already active mode does nothing, so the list is not reset needlessly.
		if (vm.withAffect == withAffect) {
			return
		}

		vm.dataAdapter = null
		vm.resetPage()
		hasReachEnd = false
		ui.recyclerView.adapter?.notifyDataSetChanged()
		vm.productsResponse.value = null
		showLoading()

		vm.withAffect = withAffect

		// set sort
		if (withAffect) {
			// Writing sortBy fires the observer in subscribeSorting, which resets paging again and
			// copies the value into vm.sortBy; thumbs down gives RatingDesc and thumbs up gives
			// RatingAsc.
			ui.sortBar.sortBy.value = OSProduct.Sorting.RatingDesc
			ui.sortBar.updateSortView()
		} else {
			ui.sortBar.sortBy.value = OSProduct.Sorting.RatingAsc
			ui.sortBar.updateSortView()
		}

		// update button alpha
		if (withAffect) {
			// The active mode's button is fully opaque and the other is dimmed to half.
			ui.thumbDownButton.alpha = 1f
			ui.thumbupButton.alpha = 0.5f
		} else {
			ui.thumbDownButton.alpha = 0.5f
			ui.thumbupButton.alpha = 1f
		}
	}

	internal fun showTutorial() {

		val sharedPreference = PreferenceManager.getDefaultSharedPreferences(this)

		// The overlay appears only once; the flag is stored in the default preferences at the end
		// of this method.
		if (vm.haveShownTutorial(sharedPreference, "tutorial_health_product")) {
			return
		}

		val rootView = getRootView()

		rootView.relativeLayout {
			layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
			backgroundColor = c(R.color.black_80)
			// The high elevation keeps the overlay drawn above the screen's other views.
			elevation = 90f

			// swallow touches so the screen below the overlay stays inactive
			click {}

			textView {
				typeface = regular
				textSize = 13f
				textColor = c(R.color.white)
				gravity = Gravity.CENTER_HORIZONTAL
				setText(R.string.tutorial_home_health_desc)
			}.lparams(wrapContent, wrapContent) {
				addRule(RelativeLayout.CENTER_HORIZONTAL)
				topMargin = dip(105)
			}

			// snapshot of the category button, placed over the real one
			val categoryBitmap = Bitmap.createBitmap(ui.categryButton.width, ui.categryButton.height, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(categoryBitmap)
			// The white outlined background is painted first and the button is drawn over it, so
			// the snapshot looks opaque on the dark overlay.
			d(R.drawable._shape_outlined_button_white_background)?.run {
				setBounds(0, 0, categoryBitmap.width, categoryBitmap.height)
				draw(canvas)
			}
			ui.categryButton.draw(canvas)

			imageView {
				setImageBitmap(categoryBitmap)
			}.lparams(wrapContent, wrapContent) {
				val rect = Rect()
				ui.categryButton.getGlobalVisibleRect(rect)
				// These window coordinates become margins inside the overlay, so they line up only
				// when the root view's top-left is the window's top-left.
				leftMargin = rect.left
				topMargin = rect.top
			}

			val thumbUp = imageView {
				// The generated id lets the caption below refer to this image in sameLeft and
				// below.
				id = View.generateViewId()
				setImageResource(R.drawable.icon_tutorial_health_product_thumb_up)
			}.lparams(wrapContent, wrapContent) {
				val rect = Rect()
				ui.thumbupButton.getGlobalVisibleRect(rect)
				leftMargin = rect.left
				topMargin = rect.top
			}

			textView {
				typeface = regular
				textSize = 13f
				textColor = c(R.color.white)
				gravity = Gravity.CENTER_HORIZONTAL
				setText(R.string.tutorial_health_product_thumb_up)
			}.lparams(wrapContent, wrapContent) {
				sameLeft(thumbUp)
				below(thumbUp)
				topMargin = dip(5)
			}

			val thumbDown = imageView {
				id = View.generateViewId()
				setImageResource(R.drawable.icon_tutorial_health_product_thumb_down)
			}.lparams(wrapContent, wrapContent) {
				val rect = Rect()
				ui.thumbDownButton.getGlobalVisibleRect(rect)
				leftMargin = rect.left
				topMargin = rect.top
			}

			textView {
				typeface = regular
				textSize = 13f
				textColor = c(R.color.white)
				gravity = Gravity.CENTER_HORIZONTAL
				setText(R.string.tutorial_health_product_thumb_down)
			}.lparams(wrapContent, wrapContent) {
				sameLeft(thumbDown)
				below(thumbDown)
				topMargin = dip(5)
			}

			ankoView({ OSButton(it, OSButton.ButtonType.normal) }, 0) {
				id = View.generateViewId()
				background = d(R.drawable._shape_filled_gradient_button)
				text = s(R.string.ok_got_it)
				titleView.typeface = semiBold
				titleView.textSize = 16f
				titleView.textColor = c(R.color.white)
				titleView.isAllCaps = true

				click {
					// Dismissal removes the whole overlay from the root view.
					rootView.removeView(this@relativeLayout)
				}
			}.lparams(dip(163), dip(42)) {
				addRule(RelativeLayout.CENTER_HORIZONTAL)
				addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
				bottomMargin = dip(38)
			}
		}

		vm.setHaveShownTutorial(sharedPreference.edit(), "tutorial_health_product")
	}

	private var scrollListener: EndlessRecyclerViewScrollListener? = null
}
