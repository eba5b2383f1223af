/*
 * Closes the tutorial overlay: any click passed to it removes the overlay layout from the root
 * view.
 */
package com.landeria.app.home.main

import android.view.View
import android.view.ViewGroup

import org.jetbrains.anko._RelativeLayout

class TutorialRemoveListener(private val relativeLayout: _RelativeLayout,
                             private val homeFragment: HomeFragment,
                             private val rootView: ViewGroup): (View) -> Unit {

    override fun invoke(view: View) {
        rootView.removeView(relativeLayout)
    }

}
