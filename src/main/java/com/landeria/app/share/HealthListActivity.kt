/*
 * Lets the user tick health conditions in a searchable list and returns the ticked ids to the
 * caller. The starting ids come in the "healths" intent extra and are kept in selectedHealth. Each
 * definition's selected flag is set from that list, and the sorted, non-empty definitions go to
 * HealthListAdapter. Typing in the search field rebuilds the adapter's items. A tap on a row, or
 * an item from the adapter's onClickItem stream, toggles both the flag and the id list. Done sends
 * the list back under the same key with RESULT_OK and closes the screen.
 */
package com.landeria.app.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jakewharton.rxbinding2.widget.RxTextView
import com.landeria.app.R
import com.landeria.app.base.BaseVmActivity
import com.landeria.app.misc.OSGlobal
import com.landeria.app.signup.HealthListViewModel
import com.landeria.app.utils.s
import io.reactivex.rxkotlin.addTo
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.concurrent.TimeUnit

class HealthListActivity : BaseVmActivity<HealthListViewModel>() {
    companion object {
        const val ACTIVITY_REQUEST_SELECT_HEALTH = 1000
    }

    private lateinit var ui: HealthListUI
    private var adapter: HealthListAdapter? = null
        set(value) {
            field = value
            ui.listView.setAdapter(value)
        }
    /**
     * The id list is what the screen returns, and each rebuilt list takes its ticks from it, so it
     * must change together with each row's selected flag.
     */
    var selectedHealth = arrayListOf<Int>()

    override fun viewDidLoad(savedInstanceState: Bundle?) {
        super.viewDidLoad(savedInstanceState)
        setupViewModel(HealthListViewModel::class.java)

        OSGlobal.fieldDefinitions?.health_conditions?.let { healthConditions ->
            vm.definitions = healthConditions.sortedBy { it.definition }.filter { it.definition.isNotEmpty() }

            // The ticks live on the shared definitions, so each row is set from the list passed in, none when none is.
            selectedHealth = intent.getIntegerArrayListExtra("healths") ?: arrayListOf()
            vm.definitions?.forEach {
                it.selected = selectedHealth.contains(it.id)
            }

            // This runs only when global health conditions exist; otherwise adapter stays null and
            // the adapter-based click handling below does nothing.
            adapter = HealthListAdapter(vm.definitions ?: throw NullPointerException())
        }

        subscribeSearchBehaviour()
    }

    override fun setupUI() {
        super.setupUI()
        ui = HealthListUI().also { it.setContentView(this) }
        ui.nav.title = s(R.string.health_conditions)
    }

    private fun subscribeSearchBehaviour() {
        // skipInitialValue keeps the field's starting text from firing a search, and debounce
        // waits until typing pauses for 500 ms.
        RxTextView.textChangeEvents(ui.searchField)
                .skipInitialValue()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Each search rebuilds the list from the global definitions, without empty
                    // ones as at the start, and restores ticks from selectedHealth, so selections
                    // survive filtering.
                    val definitions = OSGlobal.fieldDefinitions?.health_conditions?.filter {
                        // Matching ignores case and accepts any substring, so typing "ast" keeps
                        // "Asthma".
                        it.definition.isNotEmpty() && it.definition.toLowerCase().contains(ui.searchField.text.toString().toLowerCase()) }?.toList()
                            ?.sortedBy { it.definition }

                    definitions?.forEach {
                        it.selected = selectedHealth.contains(it.id)
                    }

                    // Updating the adapter runs on the UI thread, because the debounced events
                    // arrive off it.
                    runOnUiThread {
                        this.adapter?.items = definitions!!
                        this.adapter?.notifyDataSetChanged()
                    }
                }.addTo(disposeBag)

        ui.listView.setOnItemClickListener { _, view, position, id ->
            val item = adapter?.items?.get(position) ?: throw NullPointerException()
            item.selected = !item.selected
            // The id is removed if present and added otherwise. For example, tapping a row with id
            // 7 that is not in the list adds 7, and a second tap removes it.
            val wasSelected = selectedHealth.contains(item.id)
            if(wasSelected) {
                selectedHealth.remove(item.id)
            } else {
                selectedHealth.add(item.id)
            }
            adapter?.notifyDataSetChanged()
        }
        // The adapter's own click stream uses the same toggle as row taps, so both paths keep the
        // flag and selectedHealth in step.
        adapter?.onClickItem?.subscribe {
            it.selected = !it.selected
            val wasSelected = selectedHealth.contains(it.id)
            if(wasSelected) {
                selectedHealth.remove(it.id)
            } else {
                selectedHealth.add(it.id)
            }
            adapter?.notifyDataSetChanged()
        }

        ui.doneButton.onClick {
            dismissKeyboard()
            val intent = Intent().also {
                // The result uses the same "healths" key the screen reads its input from.
                it.putIntegerArrayListExtra("healths", selectedHealth)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

}
