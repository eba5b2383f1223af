/*
 * Shows a product's ingredients with their total count and opens an ingredient's detail screen
 * when a row is tapped. Each time ingredients is set, a new adapter is built from the list and the
 * current category. The adapter is put on the list and also kept in the view model.
 */
package com.landeria.app.product.detail.tab_ingredient

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.landeria.app.R
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.ingredient.IngredientDetailActivity
import com.landeria.app.model.OSIngredient
import com.landeria.app.share.ProductIngredientAdapter
import com.landeria.app.utils.s
import org.jetbrains.anko.AnkoContext

class ProductIngredientFragment : BaseVmFragment<ProductIngredientViewModel>() {
    lateinit var ui: ProductIngredientUI
    /**
     * Setting this redraws at once, so the view from setupUI must exist and isce_category must be
     * set first, or the non-null assertion in updateIngredients throws.
     */
    var ingredients: List<OSIngredient>? = null
        set(value) {
            field = value
            updateIngredients()
        }
    var isce_category: String? = null

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(ProductIngredientViewModel::class.java)
    }

    override fun setupUI(): View {
        ui = ProductIngredientUI()
        return ui.createView(AnkoContext.create(context!!, this))
    }

    private fun updateIngredients() {
        // A null list returns early and leaves the count and rows from the last list on screen.
        val ingredients = ingredients ?: return
        // The {number} placeholder in the string resource becomes the list size, such as 12 for
        // twelve ingredients.
        ui.numOfIngredientTextView.text = s(R.string.description_total_number_ingredients).replace("{number}", ingredients.size.toString())

        ProductIngredientAdapter(context!!, ingredients, isce_category!!).let {

            it.onClickItem.subscribe({ ingredient ->
                parentActivity?.let { activity ->
                    val intent = Intent(activity, IngredientDetailActivity::class.java).apply {
                        putExtra("ingredient_id", ingredient.ingredient_id)
                    }
                    activity.startActivityForResult(intent, -1, null)
                }
                parentActivity?.overridePushAnimation()
            })

            ui.recyclerView.adapter = it
            vm.dataAdapter = it
        }
        // The new adapter is already on the list when this runs, so the rows are drawn from this
        // adapter.
        vm.dataAdapter?.notifyDataSetChanged()

    }


}
