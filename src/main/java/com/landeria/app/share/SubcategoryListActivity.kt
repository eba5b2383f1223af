/*
 * Shows one level of a category tree as a list and walks down it. Picking an entry whose
 * sub_category is set opens another instance of this screen for that entry, with the same
 * is_at_home_view flag. At a leaf, home mode opens the product results, while picker mode posts a
 * SelectCategoryEvent on KBus. Every open picker level hears that event and finishes. The view
 * model loads the level's entries, and its LiveData both fills the list and answers item clicks.
 */
package com.landeria.app.share

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import cafe.adriel.kbus.KBus
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.model.OSCategory
import com.landeria.app.model.SelectCategoryEvent
import com.landeria.app.product.list.ProductResultsActivity
import com.landeria.app.utils.AnkoAdapter
import com.landeria.app.utils.c
import com.landeria.app.utils.regular
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onItemClick
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class SubcategoryListActivity : BaseVmActivity<SubcategoryViewModel>() {

    lateinit var ui : SubcategoryListUI
    private var categoryId : Int? = null
    private var categoryName : String? = null
    /**
     * False means picker mode; it is read from the intent in viewDidLoad.
     */
    private var isAtHomeView = false

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(SubcategoryViewModel::class.java)
        // The "category" extra must be present, since its id and name are read with no null check.
        val category = intent.getParcelableExtra<OSCategory>("category")
        categoryId = category.id
        categoryName = category.name
        // ui is lateinit, so setupUI must have built it before this runs.
        ui.nav.title = category.name

        // The load starts before the observer is attached, which is harmless because LiveData
        // hands its latest value to a new observer.
        vm.apiLoadSubcategory(category.id)
        isAtHomeView = intent.getBooleanExtra("is_at_home_view", false)
        subscribeSubcategory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The check below sees the intent's flag only if viewDidLoad has run by the time
        // super.onCreate returns; otherwise the flag is still false and the screen subscribes.
        super.onCreate(savedInstanceState)
        // In picker mode a SelectCategoryEvent closes every level, also the stopped ones below the
        // leaf's level.
        if (!isAtHomeView) KBus.subscribe<SelectCategoryEvent>(this) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any handler registered for this screen so that later events do not reach a
        // destroyed activity.
        KBus.unsubscribe(this)
    }

    override fun setupUI() {
        super.setupUI()
        ui = SubcategoryListUI().apply {
            setContentView(this@SubcategoryListActivity)
        }
        // Position i indexes the same list the adapter shows, because the adapter reads the
        // observed categories; a click before any data arrives does nothing, since the value is
        // still null.
        ui.listView.onItemClick { _, _, i, _ ->
            vm.subcategoryResponse.value?.let {
                val selectedCategory = it[i]
                if (selectedCategory.sub_category) {
                    val intent = Intent(this@SubcategoryListActivity, SubcategoryListActivity::class.java).apply {
                        putExtra("category", selectedCategory)
                        putExtra("is_at_home_view", isAtHomeView)
                    }
                    // A negative request code makes this act like startActivity, so no result
                    // comes back.
                    startActivityForResult(intent, -1, null)
                    overridePushAnimation()
                } else if (isAtHomeView) {
                    val intent = Intent(this@SubcategoryListActivity, ProductResultsActivity::class.java).apply {
                        putExtra("category", selectedCategory)
                    }
                    startActivityForResult(intent, -1, null)
                    overridePushAnimation()
                } else {
                    // The event is posted before finishing so that the other open picker levels
                    // close as well.
                    KBus.post(SelectCategoryEvent(selectedCategory))
                    finish()
                }
            }

        }
    }

    private fun subscribeSubcategory() {
        vm.subcategoryResponse.observe(this, Observer {
            // Each new list replaces the adapter, so the rows always show the latest response.
            it?.let { categories ->
                val adapter = AnkoAdapter<OSCategory>({ categories }) { i, data, _ ->
                    UI {
                        relativeLayout {
                            textView(data[i].name) {
                                typeface = regular
                                textSize = 15.4f
                                letterSpacing = 0.05f
                                textColor = c(R.color.black_26)
                            }.lparams {
                                leftMargin = dip(19)
                                centerVertically()
                            }

                            imageView(R.drawable.btn_black_medium_right) {

                            }.lparams {
                                rightMargin = 45
                                alignParentRight()
                                centerVertically()
                            }

                            // Each row is full width and 44dp high, with the name and the arrow
                            // both centred vertically.
                            layoutParams = RelativeLayout.LayoutParams(matchParent, dip(44))
                        }
                    }.view
                }
                ui.listView.adapter = adapter
            }
        })
    }

}
