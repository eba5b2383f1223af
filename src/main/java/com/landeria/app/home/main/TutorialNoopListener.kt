package com.landeria.app.home.main

import android.view.View

/**
 * Stateless singleton shared by every use; the view argument is ignored.
 */
object TutorialNoopListener: (View) -> Unit {

    override fun invoke(it: View) {
        // Intentionally does nothing; only consumes the click
    }

}
