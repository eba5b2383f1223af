/*
 * Shows the tutorial as a horizontal pager of images. Tapping a page moves to the next one, and
 * tapping the last page closes the screen.
 */
package com.landeria.app.tutorial

import android.os.Bundle
import com.landeria.app.base.BaseVmActivity
import org.jetbrains.anko.setContentView

class TutorialActivity : BaseVmActivity<TutorialViewModel>() {

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(TutorialViewModel::class.java)
    }

    lateinit var ui: TutorialUI

    val adapter = TutorialAdapter()

    override fun setupUI() {
        super.setupUI()
        ui = TutorialUI()
        ui.setContentView(this)
        ui.recyclerView.adapter = adapter
        adapter.itemOnClick.subscribe({
            // The last index is itemCount - 1. With eight pages, a tap on 6 scrolls to 7 and a tap
            // on 7 finishes.
            if (it < adapter.itemCount - 1) {
                ui.recyclerView.smoothScrollToPosition(it + 1)
            } else {
                finish()
            }
        })
    }
}
