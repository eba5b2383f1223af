/*
 * Runs the home tab: it builds HomeUI, shows one child page under the search bar, and turns typing
 * into paged suggestion searches. Debounced text changes go to searchSuggestions, which resets
 * paging and calls the HomeViewModel search that matches currentPage. Product and ingredient
 * replies come back through showSuggestions, which builds or extends the suggestion adapter.
 * currentPage, haveSuggestions, hasReachEnd and vm.page are the state shared by the search,
 * load-more and menu paths. setupUI must run before viewDidLoad, since ui is read throughout it.
 */
package com.landeria.app.home.main

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.speech.RecognizerIntent
import android.view.View
import android.widget.RelativeLayout

import com.jakewharton.rxbinding2.widget.RxTextView
import com.landeria.app.R
import com.landeria.app.base.BaseVmFragment
import com.landeria.app.base.MainActivity
import com.landeria.app.home.category.HomeCategoryFragment
import com.landeria.app.home.health.HomeHealthFragment
import com.landeria.app.home.product.HomeIngredientFragment
import com.landeria.app.home.product.HomeProductFragment
import com.landeria.app.ingredient.IngredientDetailActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.product.create.ProductCreateActivity
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.utils.c
import com.landeria.app.utils.click
import com.landeria.app.utils.d
import com.landeria.app.utils.gone
import com.landeria.app.utils.s
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.visible
import com.landeria.app.views.OSButton

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * Home tab: the search bar with its suggestions on top, and below it the page of the chosen
 * database (products, ingredients, health conditions) or the categories.
 */
class HomeFragment : BaseVmFragment<HomeViewModel>() {

    /**
     * CATEGORY has no menu button and no search of its own; loadSuggestions sends it to the
     * product search.
     */
    enum class HomeMenuPage { PRODUCT, INGREDIENT, HEALTH, CATEGORY }

    /**
     * Set in setupUI; any access before that throws.
     */
    lateinit var ui: HomeUI
    /**
     * Picks both the child page that is shown and which search loadSuggestions calls.
     */
    var currentPage = HomeMenuPage.PRODUCT
    /**
     * True only when the latest reply held at least one item; a tap on the field reopens the list
     * only then.
     */
    var haveSuggestions = false

    /**
     * context!! throws if the fragment is not attached when the view is made.
     */
    override fun setupUI(): View {
        ui = HomeUI()
        return ui.createView(AnkoContext.create(context!!, this))
    }

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        // Must come before the observers below, which read vm.
        setupViewModel(HomeViewModel::class.java)

        vm.conditionsResponse.observe(this, SuggestionsObserver(this))
        vm.productsResponse.observe(this, Observer {
            // The returned adapter is stored back in vm, so the next page can append to it; on
            // failure the old one is kept.
            vm.productSuggestAdapter = showSuggestions(it, vm.productSuggestAdapter, true, ProductDetailsActivity::class.java) { product ->
                ProductIdExtraSetter(product)
            }
        })
        vm.ingredientsResponse.observe(this, Observer {
            // Ingredient results show no contribute button in the no-result view.
            vm.ingredientSuggestAdapter = showSuggestions(it, vm.ingredientSuggestAdapter, false, IngredientDetailActivity::class.java) { ingredient ->
                { intent: Intent -> intent.putExtra("ingredient_id", ingredient.ingredient_id) }
            }
        })

        val searchField = ui.searchBar.searchField
        searchField.setOnEditorActionListener(HomeSearchEditorListener(this))
        // Suggestions follow the typing once it pauses for 500 ms.
        RxTextView.textChanges(searchField)
                .skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { searchSuggestions() }, IgnoredErrorConsumer)
                .addTo(disposeBag)
        // Reopens suggestions hidden by selectDatabase or an empty search, but only for non-empty
        // text that already found items.
        searchField.onClick {
            if (haveSuggestions && searchField.text.isNotEmpty()) ui.suggestSearchView.visible()
        }
        // Load-more reruns the search for the current text without vm.resetPage, so
        // showSuggestions appends when vm.page is not 1.
        setupLoadMoreListener(ui.superRecyclerView) {
            loadSuggestions(searchText())
        }

        ui.searchBar.speechButton.onClick { parentActivity?.askSpeechInput() }

        ui.contributeButton.onClick {
            parentActivity?.run {
                startActivityForResult(Intent(this, ProductCreateActivity::class.java), -1, null)
                overridePushAnimation()
            }
        }

        // Database menu
        ui.showDataBaseMenu(false)
        // Toggles the menu from its current state in ui.inMenu.
        ui.menuCurrent.onClick { ui.showDataBaseMenu(!ui.inMenu) }
        ui.menuBackground.onClick { ui.showDataBaseMenu(false) }
        // Setting the listener made the backdrop clickable; it must let touches through until
        // the menu opens.
        ui.menuBackground.isClickable = false
        // Each menu button keeps the typed text as the new page's keyword.
        ui.menuProductButton.onClick { selectDatabase(HomeMenuPage.PRODUCT, R.drawable.btn_menu_product) }
        ui.menuIngredientButton.onClick { selectDatabase(HomeMenuPage.INGREDIENT, R.drawable.btn_menu_ingredient) }
        ui.menuHealthButton.onClick { selectDatabase(HomeMenuPage.HEALTH, R.drawable.btn_menu_health) }

        // Shows the starting page with no keyword.
        switchPage(currentPage)

        // The tutorial runs 500 ms later on this thread's looper.
        Handler().postDelayed({ showTutorial() }, 500)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When parentActivity is null, the request code is compared with null and never matches.
        if (requestCode == parentActivity?.REQUEST_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK) {
            // The recognizer's top choice fills the field, which brings up its suggestions.
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let {
                ui.searchBar.searchField.setText(it)
            }
        }
    }

    /**
     * Shows the page of [page] under the search bar; a null keyword lists everything.
     */
    fun switchPage(page: HomeMenuPage, keyword: String? = null) {
        // Set first, so later searches go to the new database.
        currentPage = page
        ui.showNoResult(false)
        // Each call makes a fresh child fragment; the category page takes no keyword.
        val fragment = when (page) {
            HomeMenuPage.PRODUCT -> HomeProductFragment().also { it.keyword = keyword; it.homeFragment = this }
            HomeMenuPage.INGREDIENT -> HomeIngredientFragment().also { it.keyword = keyword; it.homeFragment = this }
            HomeMenuPage.HEALTH -> HomeHealthFragment().also { it.keyword = keyword; it.homeFragment = this }
            HomeMenuPage.CATEGORY -> HomeCategoryFragment().also { it.isAtHomeView = true; it.homeFragment = this }
        }
        // replace removes the page shown before; commit schedules the change on the main thread
        // instead of running it at once.
        childFragmentManager.beginTransaction().replace(ui.fragmentContainerId, fragment).commit()
    }

    /**
     * icon is the drawable shown on the menu button for the chosen database.
     */
    private fun selectDatabase(page: HomeMenuPage, icon: Int) {
        ui.menuCurrent.setImageResource(icon)
        ui.showDataBaseMenu(false)
        ui.suggestSearchView.gone()
        // Trimmed empty text becomes null: "  tea " opens the page with "tea", while "   " lists
        // everything.
        switchPage(page, searchText().takeIf { it.isNotEmpty() })
    }

    private fun searchText() = ui.searchBar.searchField.text.toString().trim()

    private fun searchSuggestions() {
        val word = searchText()
        // A new word restarts paging: the page is reset, the end flag is cleared, and there are no
        // suggestions until a reply says otherwise.
        vm.resetPage()
        hasReachEnd = false
        haveSuggestions = false
        // Empty text searches nothing: it disposes vm.lastCall and hides both the list and the
        // no-result view.
        if (word.isEmpty()) {
            vm.lastCall?.dispose()
            ui.suggestSearchView.gone()
            ui.showNoResult(false)
        } else {
            loadSuggestions(word)
        }
    }

    /**
     * PRODUCT and CATEGORY both use the product search.
     */
    private fun loadSuggestions(word: String) = when (currentPage) {
        HomeMenuPage.INGREDIENT -> vm.apiSearchIngredients(word)
        HomeMenuPage.HEALTH -> vm.apiSearchConditions(word)
        else -> vm.apiSearchProducts(word)
    }

    /**
     * Product and ingredient suggestions, as SuggestionsObserver does for health conditions: page 1
     * builds a new adapter, later pages append. A null list means the request failed.
     */
    private fun <T> showSuggestions(suggestions: List<T>?, current: SuggestionAdapter<T>?, withContributeButton: Boolean,
                                    target: Class<*>, extras: (T) -> (Intent) -> Unit): SuggestionAdapter<T>? {
        // Spinners and the loading-more flag are cleared for success and failure alike.
        ui.superRecyclerView.hideProgress()
        ui.superRecyclerView.hideMoreProgress()
        ui.superRecyclerView.setLoadingMore(false)
        if (suggestions == null) {
            ui.suggestSearchView.gone()
            ui.showNoResult(true)
            haveSuggestions = false
            // The retry reads the field again, so it searches whatever text is there when retry is
            // pressed.
            parentActivity?.showNetworkErrorWithRetry { loadSuggestions(searchText()) }
            // Returns the old adapter, so the caller keeps it.
            return current
        }
        ui.suggestSearchView.visible()
        // The no-result view shows only for an empty first page; an empty later page leaves the
        // earlier items up.
        ui.showNoResult(suggestions.isEmpty() && vm.page == 1, withContributeButton)
        // Appends only when this adapter is still the one attached and the page is past 1.
        // Example: products page 2 with the product adapter attached appends; if an ingredient
        // search replaced that adapter, a new product adapter is built.
        val adapter = if (current != null && ui.superRecyclerView.adapter == current && vm.page != 1) {
            // items + suggestions makes a new list holding the old items and then the new ones.
            current.apply { items = items + suggestions }
        } else {
            SuggestionAdapter(context!!, suggestions, searchText()).also { adapter ->
                ui.superRecyclerView.adapter = adapter
                // Each click opens target with the extras built for the clicked item.
                adapter.onClickItem.subscribe { item ->
                    parentActivity?.run {
                        // A negative request code means no result is delivered back.
                        startActivityForResult(Intent(this, target).also(extras(item)), -1, null)
                        overridePushAnimation()
                    }
                }
            }
        }
        adapter.notifyDataSetChanged()
        // A page shorter than OSGlobal.itemPerPage is taken as the last, which stops load-more; a
        // full page leaves it open.
        if (suggestions.size < OSGlobal.itemPerPage) hasReachEnd = true
        // Follows only this page: an empty later page sets it false even though earlier items stay
        // listed.
        haveSuggestions = suggestions.isNotEmpty()
        return adapter
    }

    // ---------------------
    // Tutorial Overlay
    // ---------------------
    internal fun showTutorial() {
        // Null when the fragment has no activity; the view model is handed null then.
        val preference = activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        // Returns when the view model reports this key as shown; the same key is written at the
        // end.
        if (vm.haveShownTutorial(preference, "tutorial_home_fragment")) return
        // The overlay needs MainActivity's root view and bottom navigation; other hosts get no
        // tutorial.
        val mainActivity = activity as? MainActivity ?: return
        val rootView = mainActivity.rootView
        // Both lists are indexed by tab position 0 to 4 and must follow the bottom navigation's
        // order.
        val navIcons = listOf(R.drawable.nav_active_home, R.drawable.nav_active_wishlist, R.drawable.nav_active_camera_scan,
                R.drawable.nav_active_purchase_log, R.drawable.nav_active_profile)
        val navTitles = listOf(R.string.nav_home, R.string.nav_saved, R.string.nav_scan, R.string.nav_owned, R.string.nav_profile)

        rootView.relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            backgroundColor = c(R.color.black_80)
            // The elevation lifts the overlay above the views it covers.
            elevation = 90f
            click(TutorialNoopListener)

            ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                background = d(R.drawable._shape_filled_gradient_button)
                text = s(R.string.ok_got_it)
                titleView.typeface = semiBold
                titleView.textSize = 16f
                titleView.textColor = c(R.color.white)
                titleView.setAllCaps(true)
                click(TutorialRemoveListener(this@relativeLayout, this@HomeFragment, rootView))
            }.lparams(dip(163), dip(42)) {
                centerInParent()
            }

            // The marks copy the bounds of the views they cover, so they run once laid out.
            post(TutorialSearchTextRunnable(this, this@HomeFragment, rootView))
            post(TutorialSpeechButtonRunnable(this, this@HomeFragment, rootView))
            // A missing tab is skipped, so its mark and label are not drawn.
            for (position in 0..4) {
                val tab = mainActivity.bottomNav.getViewAtPosition(position) ?: continue
                post(TutorialNavTabRunnable(tab.find(R.id.bottom_navigation_item_icon), navIcons[position], position,
                        this, this@HomeFragment, rootView))
                post(TutorialReferenceTextRunnable(tab.find(R.id.bottom_navigation_item_title), navTitles[position],
                        this, this@HomeFragment, rootView))
            }
        }

        // Marked as shown as soon as the overlay is added, not when it is dismissed; with no
        // activity, null is passed instead of an editor.
        vm.setHaveShownTutorial(preference?.edit(), "tutorial_home_fragment")
    }
}
