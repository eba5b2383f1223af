/*
 * Shows a product's reviews. Assigning productId makes the view model fetch reviews, and the
 * observer on reviewsResponse writes the overall rating into the text and the rating bar and
 * attaches a new list adapter. The ui field is assigned in setupUI and read in viewDidLoad and the
 * observer, so setupUI must run first. The view model is called by the productId setter, so it
 * must exist before the id is set.
 */
package com.landeria.app.product.detail.tab_ingredient

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.landeria.app.R
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.product.detail.tab_review.ProductReviewFormActivity
import com.landeria.app.product.detail.tab_review.ProductReviewsAdapter
import com.landeria.app.utils.s

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.sdk25.coroutines.onClick

import java.io.Serializable

class ProductReviewsFragment : com.landeria.app.base.BaseVmFragment<ProductReviewsViewModel>() {

    lateinit var ui: ProductReviewsUI
    var productId: Int? = null
        set(value) {
            field = value
            // Assigning null throws because of value!!. Every assignment starts a new request,
            // including one that repeats the same id.
            vm.apiGetReviews(productId = value!!)
        }

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(viewModelClass = ProductReviewsViewModel::class.java)

        subscribeReviews()

        ui.reviewButton.onClick {
            parentActivity?.let {
                Intent(it, ProductReviewFormActivity::class.java).apply {
                    // The id is passed as a nullable Serializable, so the extra is put even when
                    // no id has been set.
                    putExtra("product_id", productId as Serializable?)
                }.run {
                    // The result goes to the parent activity, not to this fragment.
                    it.startActivityForResult(this, ProductReviewFormActivity.INTENT_POST_REVIEW)
                }
            }
        }
    }

    override fun setupUI(): View {
        ui = ProductReviewsUI()
        return ui.createView(AnkoContext.create(ctx = context!!, owner = this, setContentView = false))
    }

    private fun subscribeReviews() {
        vm.reviewsResponse.observe(this, Observer { response ->
            response?.let {
                // The {N} placeholder in the string resource is replaced with the overall rating,
                // so a rating of 4 shows "4" where "{N}" stood.
                ui.ratingTextView.text = s(R.string.overall_rating).replace("{N}", it.overall_rating.toString())
                ui.scaleRatingBar.rating = it.overall_rating.toFloat()

                with(ui.recyclerView) {
                    // A new adapter is built for each response and stored in the view model,
                    // replacing the previous one.
                    adapter = ProductReviewsAdapter(
                        context = this@ProductReviewsFragment.context!!,
                        items = it.ratings
                    ).also { vm.dataAdapter = it }
                }

                vm.dataAdapter?.notifyDataSetChanged()
            }
        })
    }


}
