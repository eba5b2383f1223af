/*
 * A ViewPager adapter that creates one full-size ImageView per URL when the pager asks for a page,
 * and removes it when the pager lets the page go. The view itself is the page's key.
 */
package com.landeria.app.utils

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * One page a picture, loaded from its URL.
 */
class ImageSliderPagerAdapter(private val context: Context, private val urls: ArrayList<String>) : PagerAdapter() {

    override fun getCount() = urls.size

    /**
     * instantiateItem returns the ImageView as the page's key, so a page matches only its own
     * view.
     */
    override fun isViewFromObject(view: View, item: Any) = view == item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.loadImage(urls[position])
        container.addView(imageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
