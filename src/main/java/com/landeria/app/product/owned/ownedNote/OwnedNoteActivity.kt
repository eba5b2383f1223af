/*
 * Shows a product's ownership details (purchase and expiry dates, note and where it was acquired)
 * taken from intent extras, and opens an edit screen for them. The view model holds the product
 * id, name and ownership info; an observer on that info fills the labels, and the edit button
 * forwards the same three values to OwnedEditActivity. Because ui is lateinit and only assigned in
 * setupUI, setupUI must have run before viewDidLoad touches it.
 */
package com.landeria.app.product.owned.ownedNote

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSProduct
import com.landeria.app.product.owned.ownedEdit.OwnedEditActivity
import com.landeria.app.utils.click
import com.landeria.app.utils.formatted
import com.landeria.app.utils.s
import com.landeria.app.utils.show
import org.jetbrains.anko.setContentView
import java.util.Calendar

class OwnedNoteActivity: BaseVmActivity<OwnedNoteViewModel>() {
    lateinit var ui: OwnedNoteUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(OwnedNoteViewModel::class.java)

        subscribeOwnedInfo()
        // Falls back to 0 when the caller passes no product_id.
        vm.product_id = intent.getIntExtra("product_id", 0)
        vm.product_name = intent.getStringExtra("product_name")
        vm.ownedInfo.value = intent.getParcelableExtra("owned_info")

        // The edit button stays visible unless the caller explicitly passes show_edit as false.
        ui.edit.show = intent.getBooleanExtra("show_edit", true)
        ui.productName.text = vm.product_name
    }

    override fun setupUI() {
        super.setupUI()

        ui = OwnedNoteUI()
        ui.setContentView(this)

        ui.edit.click {
            val intent = Intent(this, OwnedEditActivity::class.java).apply {
                putExtra("product_id", vm.product_id)
                putExtra("product_name", vm.product_name)
                putExtra("owned_info", vm.ownedInfo.value)
            }
            // A negative request code makes this behave like startActivity, so no result comes
            // back here.
            startActivityForResult(intent, -1, null)
            overridePushAnimation()
        }
    }

    private fun subscribeOwnedInfo() {
        vm.ownedInfo.observe(this, Observer<OSProduct.OSProductOwnedInfo> {
            // A null info leaves the labels as they were.
            it?.let {
                // Times are stored in seconds
                ui.purchaseDate.text = it.purchase_time?.let {
                    val date = Calendar.getInstance().apply {
                        // Seconds to milliseconds, e.g. 1500000000 becomes 1500000000000.
                        timeInMillis = it*1000
                    }.time
                    // The placeholder covers both a missing time and a failed format.
                    formatted(date, OSGlobal.globalDateFormat()) ?: "- - -"
                } ?: "- - -"
                ui.expireDate.text = it.expiry_time?.let {
                    val date = Calendar.getInstance().apply {
                        timeInMillis = it*1000
                    }.time
                    formatted(date, OSGlobal.globalDateFormat()) ?: "- - -"
                } ?: "- - -"
                // A null or empty text shows the unselected string instead.
                ui.note.text = if (it.comment.isNullOrEmpty()) s(this, R.string.unselected) else it.comment
                ui.acquiredFrom.text = if (it.acquired_from.isNullOrEmpty()) s(this, R.string.unselected) else it.acquired_from
            }
        })
    }
}
