/*
 * Fills ProductDetailsActivity's views and tabs from each product emitted by the ViewModel's
 * productResponse. A non-null product sets up the image pager and indicator, the saved state, the
 * title and rating, the alert icons and the tab data, and then shows the tutorial. A null product,
 * which is how the ViewModel signals failure, shows a network error instead. Its retry action
 * calls apiGetProductDetails again, and that result comes back through this same observer.
 */
package com.landeria.app.product.detail

import android.arch.lifecycle.Observer
import android.support.v4.view.ViewPager
import com.landeria.app.model.OSProduct
import com.landeria.app.utils.ImageSliderPagerAdapter
import com.landeria.app.utils.show

internal class ProductObserver(private val activity: ProductDetailsActivity) : Observer<OSProduct> {
    override fun onChanged(product: OSProduct?) {
        // Loading is hidden before branching, so it ends on success and on failure alike.
        activity.hideLoading()

        if (product != null) {
            // Front then back URL; null or empty URLs are skipped, giving zero to two pages, and
            // the indicator count matches that list's size.
            val imageURLs: ArrayList<String> = ArrayList()

            if (product.front_photo_url != null && product.front_photo_url.isNotEmpty()) {
                imageURLs.add(product.front_photo_url)
            }
            if (product.back_photo_url != null && product.back_photo_url.isNotEmpty()) {
                imageURLs.add(product.back_photo_url)
            }

            activity.ui.pager.adapter = ImageSliderPagerAdapter(activity, imageURLs)
            activity.ui.pagerIndicator.setViewPager(activity.ui.pager)
            activity.ui.pagerIndicator.setCount(imageURLs.size)

            // Moves the indicator's selection to match the page the user swipes to.
            activity.ui.pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    activity.ui.pagerIndicator.setSelection(position)
                }
            })

            // A null is_saved leaves the current saved state untouched.
            product.is_saved?.let { activity.ui.setSaved(it) }

            activity.ui.titleTextView.text = product.product_name

            // The score is set only when the rating is a Double, and toInt truncates it, so 7.8
            // becomes 7; any other value shows no data.
            when (val rating = product.isce_rating) {
                is Double -> {
                    activity.ui.ratingBoxView.score = rating.toInt()
                    activity.ui.ratingBoxView.setTypeWithString(product.isce_category)
                }
                else -> activity.ui.ratingBoxView.setNoData()
            }


            activity.ingredientTab.isce_category = product.isce_category
            activity.ingredientTab.ingredients = product.ingredients

            // These tabs take the id from the ViewModel, not from the product.
            activity.alternateTab.productId = activity.vm.productId
            activity.reviewTab.productId = activity.vm.productId
            activity.aboutTab.product = product

            // Each icon shows only when its flag is exactly true; null or false hides it.
            activity.ui.euBanIcon.show = product.banned_ingredient_alert == true
            activity.ui.healthAlertIcon.show = product.health_condition_alert == true

            activity.showTutorial()


        } else {
            activity.showNetworkErrorWithRetry({
                activity.vm.apiGetProductDetails()
            })
        }
    }
}
