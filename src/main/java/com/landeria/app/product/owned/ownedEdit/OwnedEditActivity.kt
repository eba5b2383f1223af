/*
 * Creates or edits the ownership record of a product: purchase date, optional expiry date, where
 * it was acquired from and a note. viewDidLoad reads the product id, name and any existing owned
 * info from the intent and fills the fields. The date pickers write into two Calendar fields that
 * updateDateStr renders. Save copies the fields into the view model's owned info, with times in
 * seconds, and calls the add or edit API. The response observer posts bus events and, on a
 * non-null result, opens the note screen and finishes.
 */
package com.landeria.app.product.owned.ownedEdit

import android.app.DatePickerDialog
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSProduct
import com.landeria.app.model.ProductOwnedEvent
import com.landeria.app.model.ShouldFetchBadgeEvent
import com.landeria.app.product.owned.ownedNote.OwnedNoteActivity
import com.landeria.app.utils.click
import com.landeria.app.utils.formatted
import com.landeria.app.utils.log
import cafe.adriel.kbus.KBus
import org.jetbrains.anko.setContentView
import java.util.Calendar

class OwnedEditActivity : BaseVmActivity<OwnedEditViewModel>() {

  lateinit var ui: OwnedEditUI
  /**
   * Starts at the current moment, so a new entry's purchase date is today unless the user picks
   * another.
   */
  val purchaseCalendar: Calendar = Calendar.getInstance()
  /**
   * Null means no expiry date. It is shown as "- - -" and saved as a null expiry_time.
   */
  var expireCalendar: Calendar? = null

  override fun viewDidLoad(savedInstanceState: Bundle?) {
    super.viewDidLoad(savedInstanceState)
    setupViewModel(OwnedEditViewModel::class.java)
    vm.productId = intent.getIntExtra("product_id", 0)
    vm.productName = intent.getStringExtra("product_name")
    vm.ownedInfo = intent.getParcelableExtra("owned_info")
    ui.productName.text = vm.productName

    vm.ownedInfo?.apply {
      // Stored times are in seconds and Calendar uses milliseconds, so 1,700,000,000 becomes
      // 1,700,000,000,000.
      if (purchase_time != null) purchaseCalendar.timeInMillis = purchase_time!! * 1000
      if (expiry_time != null) expireCalendar = Calendar.getInstance().apply { timeInMillis = expiry_time!! * 1000 }
      ui.fromField.text = acquired_from
      ui.noteTextArea.setText(comment)
      updateDateStr()
    }
    subscribeApiResponse()
    updateDateStr()
  }

  override fun setupUI() {
    super.setupUI()
    ui = OwnedEditUI()
    ui.setContentView(this)
    ui.purchaseDate.click {
      val datePicker = DatePickerDialog(this, { view, year, month, dayOfMonth ->
        purchaseCalendar.set(Calendar.YEAR, year)
        purchaseCalendar.set(Calendar.MONTH, month)
        purchaseCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateDateStr()
      },
          purchaseCalendar.get(Calendar.YEAR),
          purchaseCalendar.get(Calendar.MONTH),
          purchaseCalendar.get(Calendar.DAY_OF_MONTH))

      datePicker.show()
    }

    ui.expiryDate.click {
      // Defaults to one year from today. It is kept only when a date is picked, so a dismissed
      // dialog leaves the entry without an expiry date.
      val shown = expireCalendar ?: Calendar.getInstance().apply { add(Calendar.YEAR, 1) }
      val datePicker = DatePickerDialog(this, { view, year, month, dayOfMonth ->
        expireCalendar = shown
        expireCalendar?.set(Calendar.YEAR, year)
        expireCalendar?.set(Calendar.MONTH, month)
        expireCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateDateStr()
      },
          shown.get(Calendar.YEAR),
          shown.get(Calendar.MONTH),
          shown.get(Calendar.DAY_OF_MONTH))

      datePicker.show()
    }

    ui.fromField.isNeedValidation = false

    ui.saveBtn.click {
      showLoading()
      // A screen opened without an owned_info has no existing record, so the add call is used,
      // also when a failed save already made the model.
      if (intent.getParcelableExtra<OSProduct.OSProductOwnedInfo>("owned_info") == null) {
        addProductNotes()
      } else {
        editProductNotes()
      }
    }
  }

  private fun subscribeApiResponse() {
    // Loading is hidden and both events are posted on every emission, null included. Only a
    // non-null result leaves this screen.
    vm.apiResponse.observe(this, Observer {
      hideLoading()
      KBus.post(ProductOwnedEvent(vm.productId))
      KBus.post(ShouldFetchBadgeEvent())

      if (it != null) {
        log("owned edit success")
        val intent = Intent(this, OwnedNoteActivity::class.java).apply {
          // If the note screen is already in the task, the activities above it are cleared instead
          // of stacking a second copy.
          flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
          putExtra("product_id", it.product_id)
          putExtra("product_name", it.product_name)
          putExtra("owned_info", it.owned_info)
          putExtra("show_edit", false)
        }
        // A negative request code makes this behave like a plain startActivity, so no result is
        // delivered back.
        startActivityForResult(intent, -1)
        overridePushAnimation()
        finish()
      }
    })
  }

  fun updateDateStr() {
    ui.purchaseDate.text = purchaseCalendar.time.formatted(OSGlobal.globalDateFormat())
    ui.expiryDate.text = expireCalendar?.time?.formatted(OSGlobal.globalDateFormat()) ?: "- - -"
  }

  private fun addProductNotes() {
    constructModel()
    vm.apiAddProductNotes()
  }

  private fun editProductNotes() {
    constructModel()
    vm.apiEditProductNotes()
  }

  /**
   * An existing info object is updated in place, so its other fields are kept. Integer division
   * drops the sub-second part, e.g. 1,700,000,000,999 ms is saved as 1,700,000,000.
   */
  private fun constructModel() {
    if (vm.ownedInfo != null) {
      vm.ownedInfo!!.comment = ui.noteTextArea.text.toString()
      vm.ownedInfo!!.purchase_time = purchaseCalendar.timeInMillis / 1000
      vm.ownedInfo!!.expiry_time = expireCalendar?.timeInMillis?.div(1000)
      vm.ownedInfo!!.acquired_from = ui.fromField.text
    } else {
      vm.ownedInfo = OSProduct.OSProductOwnedInfo().apply {
        comment = ui.noteTextArea.text.toString()
        purchase_time = purchaseCalendar.timeInMillis / 1000
        expiry_time = expireCalendar?.timeInMillis?.div(1000)
        acquired_from = ui.fromField.text
      }
    }
  }
}
