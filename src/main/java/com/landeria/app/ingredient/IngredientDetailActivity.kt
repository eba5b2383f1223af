/*
 * Shows one ingredient's details, fetched through IngredientDetailViewModel. On load it reads the
 * ingredient id from the intent, starts the request, shows a loading state and subscribes to the
 * response. setupUI builds the layout and attaches tap handlers that open text or rating pop-ups
 * anchored to the score boxes and alert icons, with their texts looked up by id in
 * OSGlobal.fieldDefinitions. The observer hides loading, offers a retry when the response is null,
 * and otherwise fills the title, alert icons, four scores and any non-empty info sections. The
 * observer writes into ui, so setupUI must have assigned it before a response is delivered.
 */
package com.landeria.app.ingredient

import android.arch.lifecycle.Observer
import android.os.Bundle
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.utils.concatWithNumberList
import com.landeria.app.utils.show
import com.landeria.app.views.OSPopUpWindow
import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick

class IngredientDetailActivity : BaseVmActivity<IngredientDetailViewModel>() {

    /**
     * Set in setupUI; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var ui: IngredientDetailUI

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)

        setupViewModel(IngredientDetailViewModel::class.java)

        // A missing extra yields the default -1, which becomes null so the view model sees no id
        // rather than -1; a real id of -1 would also become null.
        vm.ingredientID = intent.getIntExtra("ingredient_id", -1).let { if (it != -1) it else null }
        // The request starts before the observer is attached; LiveData hands an active observer
        // its latest value, so a result that arrives first is still shown.
        vm.apiGetIngredient()
        showLoading()

        subscribeApiResponse()
    }

    override fun setupUI() {
        super.setupUI()

        ui = IngredientDetailUI().also { it.setContentView(this) }

        ui.rateBoxBreathe.onClick {
            val popUpWindow = OSPopUpWindow(this@IngredientDetailActivity, OSPopUpWindow.PopUpWindowsType.TEXT)
            // The text is null when the definitions, their text_resources or the
            // "isce_inhale_bubble" entry are missing.
            popUpWindow.textView.text = OSGlobal.fieldDefinitions?.text_resources?.find { it.id == "isce_inhale_bubble" }?.definition
            popUpWindow.showOnAnchor(ui.rateBoxBreathe.iconImageView, 2, 3, -dip(9f), -dip(5f))
        }

        ui.rateBoxIngrest.onClick {
            val popUpWindow = OSPopUpWindow(this@IngredientDetailActivity, OSPopUpWindow.PopUpWindowsType.TEXT)
            popUpWindow.textView.text = OSGlobal.fieldDefinitions?.text_resources?.find { it.id == "isce_swallow_bubble" }?.definition
            popUpWindow.showOnAnchor(ui.rateBoxIngrest.iconImageView, 2, 3, -dip(9f), -dip(5f))
        }

        ui.rateBoxContact.onClick {
            // The contact and environment boxes use RIGHT alignment with a positive x offset,
            // unlike the two boxes above, which use negative offsets.
            val popUpWindow = OSPopUpWindow(this@IngredientDetailActivity, OSPopUpWindow.PopUpWindowsType.TEXT, OSPopUpWindow.PopUpWindowsAlignment.RIGHT)
            popUpWindow.textView.text = OSGlobal.fieldDefinitions?.text_resources?.find { it.id == "isce_contact_bubble" }?.definition
            popUpWindow.showOnAnchor(ui.rateBoxContact.iconImageView, 2, 4, dip(12f), -dip(5f))
        }

        ui.rateBoxEnvironment.onClick {
            val popUpWindow = OSPopUpWindow(this@IngredientDetailActivity, OSPopUpWindow.PopUpWindowsType.TEXT, OSPopUpWindow.PopUpWindowsAlignment.RIGHT)
            popUpWindow.textView.text = OSGlobal.fieldDefinitions?.text_resources?.find { it.id == "isce_environment_bubble" }?.definition
            popUpWindow.showOnAnchor(ui.rateBoxEnvironment.iconImageView, 2, 4, dip(12f), -dip(5f))
        }

        ui.ratingImageView.onClick {
            OSPopUpWindow(this@IngredientDetailActivity, OSPopUpWindow.PopUpWindowsType.RATING, OSPopUpWindow.PopUpWindowsAlignment.LEFT).showOnAnchor(ui.ratingImageView, 2, 1, dip(14f), -dip(3f))
        }

        // Looked up once, during setup; if the definition is missing then, no click handler is
        // attached and tapping the icon does nothing.
        val healthText = OSGlobal.fieldDefinitions?.text_resources?.filter { it.id == "health_alert_ingredient_bubble" }?.firstOrNull()?.definition
        if (healthText != null) {
            ui.healthWarnImageView.onClick {
                val popUpWindow = OSPopUpWindow(self, OSPopUpWindow.PopUpWindowsType.TEXT)
                popUpWindow.textView.text = healthText
                popUpWindow.showOnAnchor(ui.healthWarnImageView, 2, 3, -dip(17), 0)
            }
        }

        val bannedText = OSGlobal.fieldDefinitions?.text_resources?.filter { it.id == "banned_ingredient_bubble" }?.firstOrNull()?.definition
        if (bannedText != null) {
            ui.euBanImageView.onClick {
                val popUpWindow = OSPopUpWindow(self, OSPopUpWindow.PopUpWindowsType.TEXT)
                popUpWindow.textView.text = bannedText
                popUpWindow.showOnAnchor(ui.euBanImageView, 2, 3, -dip(18), 0)
            }
        }
    }

    private fun subscribeApiResponse() {
        vm.ingredientResponse.observe(this, Observer { ingredient ->
            hideLoading()
            if (ingredient == null) {
                // Retry reissues the same request, and this observer handles its result again.
                showNetworkErrorWithRetry { vm.apiGetIngredient() }
                return@Observer
            }

            ui.titleTextView.text = ingredient.ingredient_name
            // Comparing with true treats a null flag as false, so the icon stays hidden.
            ui.euBanImageView.show = ingredient.banned_ingredient_alert == true
            ui.healthWarnImageView.show = ingredient.health_condition_alert == true

            (ingredient.isce_inhale as? Double)?.let {
                // Only a Double counts as a score; null or any other type falls through to
                // setNoData. toInt truncates toward zero, so 3.7 gives 3. The let block ends in an
                // assignment, so it returns Unit and never triggers the run branch.
                ui.rateBoxBreathe.score = it.toInt()
            } ?: run {
                ui.rateBoxBreathe.setNoData()
            }

            (ingredient.isce_swallow as? Double)?.let {
                ui.rateBoxIngrest.score = it.toInt()
            } ?: run {
                ui.rateBoxIngrest.setNoData()
            }

            (ingredient.isce_contact as? Double)?.let {
                ui.rateBoxContact.score = it.toInt()
            } ?: run {
                ui.rateBoxContact.setNoData()
            }

            (ingredient.isce_environment as? Double)?.let {
                ui.rateBoxEnvironment.score = it.toInt()
            } ?: run {
                ui.rateBoxEnvironment.setNoData()
            }

            // Sections are added in this call order, and each is skipped when its value is null or
            // empty.
            if (!ingredient.applications.isNullOrEmpty()) {
                // Applications are passed unchanged; the next three list fields are first joined
                // by concatWithNumberList.
                ui.addInfoGroup(getString(R.string.applications), ingredient.applications)
            }
            if (!ingredient.hazard_statements.isNullOrEmpty()) {
                ui.addInfoGroup(getString(R.string.safety_and_hazards), ingredient.hazard_statements.concatWithNumberList())
            }
            if (!ingredient.health_concerns.isNullOrEmpty()) {
                ui.addInfoGroup(getString(R.string.health_concerns), ingredient.health_concerns.concatWithNumberList())
            }
            if (!ingredient.health_benefits.isNullOrEmpty()) {
                ui.addInfoGroup(getString(R.string.health_benefits), ingredient.health_benefits.concatWithNumberList())
            }
            if (!ingredient.pharmacology.isNullOrEmpty()) {
                // Only the pharmacology section passes the extra true argument to addInfoGroup.
                ui.addInfoGroup(getString(R.string.pharmacology), ingredient.pharmacology, true)
            }

        })
    }
}
