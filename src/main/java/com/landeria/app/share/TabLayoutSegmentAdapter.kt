/*
 * Serves a list of fragments and titles to a paged tab layout; both lists are assigned after
 * construction.
 */
package com.landeria.app.share

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

@Suppress("DEPRECATION")
class TabLayoutSegmentAdapter(fm:FragmentManager):FragmentPagerAdapter(fm) {
    var tabFragments:List<Fragment>? = null;
    var tabTitles:List<String>? = null;

    /**
     * Throws while tabFragments is null, when getCount reports 0 pages.
     */
    override fun getItem(position: Int): Fragment { return this.tabFragments!![position]}

    override fun getCount():Int { return tabFragments?.size ?: 0}

    /**
     * Uses a fixed title when no titles are set, but throws if the titles list is shorter than the
     * fragments list.
     */
    override fun getPageTitle(position:Int):CharSequence {return this.tabTitles?.get(position) ?: "Title"}
}
