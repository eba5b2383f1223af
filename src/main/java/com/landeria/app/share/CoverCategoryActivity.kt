/*
 * Hosts a HomeCategoryFragment as a full-screen category picker below a navigation bar with a
 * close icon. setupUI lays out the bar and a frame that carries fragmentContainerId, and
 * viewDidLoad places the fragment into that frame. From onCreate to onDestroy the screen listens
 * on KBus and finishes itself whenever a SelectCategoryEvent is posted.
 */
package com.landeria.app.share

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import cafe.adriel.kbus.KBus
import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.home.category.HomeCategoryFragment
import com.landeria.app.model.SelectCategoryEvent
import com.landeria.app.utils.c
import com.landeria.app.utils.d
import com.landeria.app.utils.fillParent
import com.landeria.app.utils.s
import com.landeria.app.views.OSNavigationBar
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

/**
 * This activity hosts a HomeCategoryFragment to select a category.
 */
class CoverCategoryActivity : BaseActivity() {

    lateinit var nav: OSNavigationBar
    /**
     * The id is generated once per instance, so the frame built in setupUI and the replace in
     * viewDidLoad refer to the same container.
     */
    private val fragmentContainerId = View.generateViewId()

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        // Add category fragment
        //____________________________
        val fragment = HomeCategoryFragment().apply {
            parentActivity = self
        }
        // replace swaps out any fragment already in the container rather than stacking a second
        // one on top.
        val transaction = supportFragmentManager?.beginTransaction()
        transaction?.replace(fragmentContainerId, fragment)
        transaction?.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any category selection closes this screen, also while it is stopped under the
        // subcategory list that posts it.
        KBus.subscribe<SelectCategoryEvent>(this) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the subscription in onCreate, so the bus no longer holds or calls this
        // activity after it is destroyed.
        KBus.unsubscribe(this)
    }

    override fun setupUI() {
        super.setupUI()

        relativeLayout {

            // Category navigation bar
            //________________________
            nav = ankoView({ OSNavigationBar(it) }, theme = 0) {
                // The bar needs a real id so that the container's below(nav) rule can find it.
                id = View.generateViewId()
            }.apply {
                title = s(R.string.categories)
                backButton.setImageDrawable(d(R.drawable.icon_white_close))
            }
            backgroundColor = c(R.color.background)
            fillParent()

            // Fragment Container for actual content
            //______________________________________
            frameLayout {
                id = fragmentContainerId
            }.apply {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
                    below(nav)
                }
            }
        }
    }
}
