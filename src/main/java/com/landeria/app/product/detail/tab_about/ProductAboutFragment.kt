/*
 * Shows a product's category, an optional description and a contributor-and-timestamps line in an
 * Anko-built layout. Assigning product refreshes the views through its setter. The setter writes
 * into ui, so setupUI must have created ui before product is first set. Otherwise the lateinit
 * access throws.
 */
package com.landeria.app.product.detail.tab_about

import android.os.Bundle
import android.view.View
import com.landeria.app.R
import com.landeria.app.base.BaseFragment
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.OSProduct
import com.landeria.app.utils.gone
import com.landeria.app.utils.s
import com.landeria.app.utils.toFormmattedDate
import com.landeria.app.utils.visible
import org.jetbrains.anko.AnkoContext

class ProductAboutFragment : BaseFragment() {

  /**
   * Every assignment, including null, immediately calls updateAboutInfo.
   */
  var product: OSProduct? = null

    set(value) {
      field = value
      updateAboutInfo()
    }

  lateinit var ui: ProductAboutUI

  override fun viewDidLoad(savedInstanceState: Bundle?) {
    super.viewDidLoad(savedInstanceState)

  }

  override fun setupUI(): View {
    ui = ProductAboutUI()
    return ui.createView(AnkoContext.create(context!!, this))
  }

  private fun updateAboutInfo () {
    // The description block appears only for non-empty text, so null or "" leaves descView gone.
    if (product?.description != null && (product?.description?.length ?: 0) > 0) {
      ui.descValueTextView.text = product?.description
      ui.descView.visible()
    } else ui.descView.gone()

    OSGlobal.globalDateFormat()
    ui.categoryValueTextView.text = product?.category
    // Fills the placeholders {contributor}, {createTime} and {modified} in the string resource.
    // Both timestamps are force-unwrapped, so the product must carry created_time and
    // modified_time.
    ui.contributorValueTextView.text = s(R.string.product_about)
        .replace("{contributor}", product?.contributed_by.toString())
        .replace("{createTime}", product?.created_time!!.toFormmattedDate(OSGlobal.globalDateFormat()))
        .replace("{modified}", product?.modified_time!!.toFormmattedDate(OSGlobal.globalDateFormat()))

  }

}
