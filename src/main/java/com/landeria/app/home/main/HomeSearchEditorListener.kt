/*
 * Handles the keyboard search action on the home screen. With a non-empty query it waits 150 ms,
 * cancels the view model's pending request, opens the matching search page with the trimmed text
 * and hides the suggestion list. The keyboard is dismissed either way.
 */
package com.landeria.app.home.main

import android.os.Handler
import android.view.KeyEvent
import android.widget.TextView
import com.landeria.app.utils.gone

class HomeSearchEditorListener(private val fragment: HomeFragment) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val query = fragment.ui.searchBar.searchField.text
        if (query.isNotEmpty()) {
            // Actually performing search
            Handler().postDelayed({
                fragment.vm.lastCall?.dispose()

                // Any page other than health or ingredient falls back to the product page.
                val page = when (fragment.currentPage) {
                    HomeFragment.HomeMenuPage.HEALTH -> HomeFragment.HomeMenuPage.HEALTH
                    HomeFragment.HomeMenuPage.INGREDIENT -> HomeFragment.HomeMenuPage.INGREDIENT
                    HomeFragment.HomeMenuPage.PRODUCT -> HomeFragment.HomeMenuPage.PRODUCT
                    else -> HomeFragment.HomeMenuPage.PRODUCT
                }
                fragment.switchPage(page, fragment.ui.searchBar.searchField.text.toString().trim())

                fragment.ui.suggestSearchView.gone()
            }, 150)
        }

        fragment.parentActivity?.dismissKeyboard()
        return true
    }

}
