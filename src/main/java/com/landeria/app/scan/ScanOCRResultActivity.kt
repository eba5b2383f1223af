/*
 * Shows the result of scanning an image. The view model receives the encoded image from OSGlobal
 * and makes a Google Vision text request. The first recognised text and its locale are then sent
 * for ingredient identification. Two LiveData observers chain these steps, toggle the loading
 * indicator, and show the no-result view when a response is null or empty. Each of the four
 * category boxes sets vm.currentCategory, and updateIngredients rebuilds the list sorted by that
 * category's score.
 */
package com.landeria.app.scan

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.ingredient.IngredientDetailActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.model.IdentifyText
import com.landeria.app.model.OSIngredient
import com.landeria.app.model.VisionTextAnnotation
import com.landeria.app.product.create.ProductCreateActivity
import com.landeria.app.share.ProductIngredientAdapter
import com.landeria.app.utils.show
import io.reactivex.functions.Consumer
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.setContentView

class ScanOCRResultActivity : BaseVmActivity<ScanOCRResultViewModel>() {

    lateinit var ui: ScanOCRResultUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(ScanOCRResultViewModel::class.java)
        vm.encodedImageData = OSGlobal.encodedImageData

        // Fires the breathe box's click listener so that category "I" and its selected state are
        // set before any data arrives. This relies on setupUI having already built ui and attached
        // the listeners, and updateIngredients does nothing while ingredientResponse holds no
        // value.
        ui.breatheBox.callOnClick()

        // Loading view
        showLoading()

        // No result view
        ui.noResultView.show = false

        // Request annotation
        vm.apiOCRWithGoogleVision()

        // Subscribe response
        subscribeAnnotationResponse()
        subscribeIngredientResponse()
    }

    override fun setupUI() {
        super.setupUI()

        // Builds the Anko layout and sets it as the content view, so every later use of ui depends
        // on this line having run.
        ui = ScanOCRResultUI().apply { setContentView(this@ScanOCRResultActivity) }

        // Button Action
        ui.breatheBox.onClick {
            ui.setBoxSelected(ui.breatheBox)
            // Each box stores a one-letter code that updateIngredients maps to a score field: "I"
            // inhale, "S" swallow, "C" contact, "E" environment.
            vm.currentCategory = "I"
            updateIngredients()
        }
        ui.ingestBox.onClick {
            ui.setBoxSelected(ui.ingestBox)
            vm.currentCategory = "S"
            updateIngredients()
        }
        ui.contactBox.onClick {
            ui.setBoxSelected(ui.contactBox)
            vm.currentCategory = "C"
            updateIngredients()
        }
        ui.environmentBox.onClick {
            ui.setBoxSelected(ui.environmentBox)
            vm.currentCategory = "E"
            updateIngredients()
        }

        // Create
        ui.nav.rightButton.onClick {
            val intent = Intent(this@ScanOCRResultActivity, ProductCreateActivity::class.java)
            // A negative request code means no result comes back to onActivityResult, so this acts
            // like startActivity.
            startActivityForResult(intent, -1, null)
        }
    }

    // region API CALL
    private fun subscribeAnnotationResponse() {
        vm.annotationResponse.observe(this, Observer<List<VisionTextAnnotation>?> { annotations ->
            hideLoading()

            if (annotations != null && annotations.isNotEmpty()) {

                // Request Ingredient
                annotations[0].locale?.let { locale ->
                    showLoading()

                    // Only the first annotation is used. If its locale is null, no identification
                    // request is sent and the no-result view stays hidden.
                    vm.apiIdentifyIngredients(
                        IdentifyText(
                            annotations[0].description,
                            locale
                        )
                    )
                }
            } else {
                ui.noResultView.show = true
            }
        })
    }

    private fun subscribeIngredientResponse() {
        vm.ingredientResponse.observe(this, Observer<List<OSIngredient>?> { ingredients ->
            hideLoading()

            // The string's {number} placeholder is replaced with the list size, for example 7 for
            // seven ingredients.
            if (ingredients != null && ingredients.isNotEmpty()) {

                // Set number of ingredients
                ui.resultCountTextView.text =
                    getString(R.string.identifiable_ingredients).replace("{number}", ingredients.size.toString())

                // Update
                updateIngredients()

            } else {
                ui.noResultView.show = true
            }
        })
    }
    // endregion

    // region Function
    // Highest score first; equal scores ordered by name
    internal fun updateIngredients() {
        // Scores are cast with as? Double, so any non-Double becomes null, and compareBy puts
        // nulls first. Reversing the ascending sort with a descending name tie-break leaves nulls
        // last and equal scores in ascending name order. For example, (2.0, B), (2.0, A), (null,
        // C) sorts to C, B, A and reverses to A, B, C. Any other category keeps the response
        // order.
        vm.ingredientResponse.value?.let { ingredients ->

            val sortedIngredients = when (vm.currentCategory) {
                "C" -> ingredients.sortedWith(
                    compareBy<OSIngredient> { it.isce_contact as? Double }
                        .thenByDescending { it.ingredient_name }
                ).reversed()
                "E" -> ingredients.sortedWith(
                    compareBy<OSIngredient> { it.isce_environment as? Double }
                        .thenByDescending { it.ingredient_name }
                ).reversed()
                "I" -> ingredients.sortedWith(
                    compareBy<OSIngredient> { it.isce_inhale as? Double }
                        .thenByDescending { it.ingredient_name }
                ).reversed()
                "S" -> ingredients.sortedWith(
                    compareBy<OSIngredient> { it.isce_swallow as? Double }
                        .thenByDescending { it.ingredient_name }
                ).reversed()
                else -> ingredients
            }

            // A new adapter is built on each call, and the click subscription is attached to that
            // new adapter.
            val adapter = ProductIngredientAdapter(this, sortedIngredients, vm.currentCategory)
            adapter.onClickItem.subscribe(Consumer<OSIngredient> { ingredient ->
                val intent = Intent(this, IngredientDetailActivity::class.java)
                // The detail screen receives the ingredient under the "ingredient_id" extra.
                intent.putExtra("ingredient_id", ingredient.ingredient_id)
                startActivityForResult(intent, -1, null)
                overridePushAnimation()
            })

            ui.recyclerView.adapter = adapter

            // The adapter is also kept on the view model after being set on the recycler view.
            vm.dataAdapter = adapter
            vm.dataAdapter?.notifyDataSetChanged()
        }
    }
    // endregion
}
