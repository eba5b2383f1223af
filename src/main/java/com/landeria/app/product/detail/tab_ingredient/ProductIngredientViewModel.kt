/*
 * Holds the ingredient list adapter across the fragment's lifecycle.
 */
package com.landeria.app.product.detail.tab_ingredient

import com.landeria.app.base.BaseViewModel
import com.landeria.app.share.ProductIngredientAdapter

class ProductIngredientViewModel : BaseViewModel() {
    var dataAdapter: ProductIngredientAdapter? = null
}
