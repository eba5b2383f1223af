/*
 * Covers owned products from start to finish. A product is added from the details screen through
 * the edit form and its date picker, then shown on the note screen, the Owned tab's rows and the
 * expiry badge on the tab and launcher. From there it is edited and swiped away. Other tests cover
 * rows for expired, dated and undated products, a save that fails once, and an empty page after
 * the last owned item. Tests either act through the UI after freshRun or seed the server with
 * API.addOwnedProduct before launch. Times are epoch seconds, and expected dates go through the
 * same day helper that formats the screens' text.
 */
package com.landeria.app.product.owned

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.landeria.app.R
import com.landeria.app.AppRun
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.model.OSProduct.OSProductOwnedInfo
import com.landeria.app.product.backTo
import com.landeria.app.product.contribute
import com.landeria.app.product.day
import com.landeria.app.product.details
import com.landeria.app.product.detail.OwnedProductsFragment
import com.landeria.app.product.freshRun
import com.landeria.app.product.launcherBadge
import com.landeria.app.product.launcherTakesBadges
import com.landeria.app.product.main
import com.landeria.app.product.popupTexts
import com.landeria.app.product.products
import com.landeria.app.product.row
import com.landeria.app.product.swipe
import com.landeria.app.product.tab
import com.landeria.app.product.texts
import com.landeria.app.product.list.ProductResultsAdapter
import com.landeria.app.product.owned.ownedEdit.OwnedEditActivity
import com.landeria.app.product.owned.ownedNote.OwnedNoteActivity
import com.landeria.app.whileServerDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.util.Calendar

/** J27 add/edit an owned product, J28 its notes, J22 the Owned tab, J41 the expiry badges. */
@RunWith(RobolectricTestRunner::class)
class OwnedProductsTest {
    /**
     * Seconds in a day. For example, now + 20 * dayS is the expiry picked below, and day() of it
     * gives the expected text.
     */
    private val dayS = 86400L
    /**
     * Bottom nav item 3 is the Owned tab. Subtracting its label leaves only the badge text, or an
     * empty list when there is no badge.
     */
    private fun AppRun.ownedTabBadge() = texts(main.bottomNav.getViewAtPosition(3)) - "OWNED"

    @Test fun addedFromTheDetailsNotedEditedListedWithItsBadgeAndSwipedAway() {
        val run = freshRun()
        launcherTakesBadges()
        val d = run.details(1)
        d.ui.ownedButtonView.performClick()
        var edit = run.settle() as OwnedEditActivity
        val now = Instant.now().epochSecond
        assertEquals("Gentle Daily Shampoo", edit.ui.productName.text.toString())
        // A new entry starts with purchase set to today and expiry shown as the "- - -"
        // placeholder.
        assertEquals(listOf(day(now), "- - -"), listOf(edit.ui.purchaseDate.text, edit.ui.expiryDate.text))
        edit.ui.expiryDate.performClick()
        // The target is 20 days ahead, which the "Expires in 20 days" popup and day(now + 20 *
        // dayS) below depend on.
        val expiry = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 20) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // With no expiry chosen yet, the picker opens one year ahead; the test moves it to the
            // target date and confirms.
            assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, datePicker.year) // the first tap offers a year from today
            updateDate(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), expiry.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // settle lets the picker's result reach the form before the other fields are filled.
        run.settle()
        edit.ui.fromField.text = "Corner shop"
        edit.ui.noteTextArea.setText("Half used")
        edit.ui.saveBtn.performClick()
        // Saving leads to the note screen, which shows purchase, expiry, source and note in that
        // order.
        val note = run.settleUntil { run.top is OwnedNoteActivity } as OwnedNoteActivity
        assertEquals(listOf(day(now), day(now + 20 * dayS), "Corner shop", "Half used"),
                listOf(note.ui.purchaseDate, note.ui.expireDate, note.ui.acquiredFrom, note.ui.note).map { it.text.toString() })
        // The edit control is hidden on the note screen reached straight after saving. It is shown
        // when the screen is opened from the tab's row, as note2 checks.
        assertFalse(note.ui.edit.isShown)

        run.backTo(MainActivity::class.java)
        // The badge reads 1 because the expiry falls within 30 days, and the launcher badge
        // carries the same count.
        run.settleUntil { run.ownedTabBadge() == listOf("1") }
        assertEquals(1, launcherBadge())
        val list = (run.tab(3) as OwnedProductsFragment).ui.superRecyclerView.recyclerView
        val row = list.row(0)
        // A row shows the name, the note and the "purchase - expiry" range.
        assertTrue(texts(row).containsAll(listOf("Gentle Daily Shampoo", "Half used", "${day(now)} - ${day(now + 20 * dayS)}")))
        // calendarResId comes from the adapter; tapping that view opens a popup counting the days
        // to expiry.
        row.findViewById<View>((list.adapter as ProductResultsAdapter).calendarResId).performClick()
        assertEquals(listOf("Expires in 20 days"), popupTexts())

        row.performClick()
        val note2 = run.settle() as OwnedNoteActivity
        assertTrue(note2.ui.edit.isShown)
        note2.ui.edit.performClick()
        edit = run.settle() as OwnedEditActivity
        // The form reopens holding the saved source, note and expiry.
        assertEquals(listOf("Corner shop", "Half used", day(now + 20 * dayS)), listOf(edit.ui.fromField.text, edit.ui.noteTextArea.text.toString(), edit.ui.expiryDate.text))
        edit.ui.noteTextArea.setText("Almost empty")
        edit.ui.saveBtn.performClick()
        run.settleUntil { run.top is OwnedNoteActivity }
        run.backTo(MainActivity::class.java)
        // Waits until the reloaded row carries the new comment; there is still one row, so editing
        // replaced the entry rather than adding one.
        run.settleUntil { list.products.firstOrNull()?.owned_info?.comment == "Almost empty" }
        assertEquals(1, list.products.size)

        // Swiping removes the product on the server as well, which clears both the tab badge and
        // the launcher badge.
        list.swipe(0)
        run.settleUntil { run.ownedTabBadge().isEmpty() }
        assertTrue(list.products.isEmpty())
        assertTrue(API.productOwned(1, 1).blockingFirst().body()!!.isEmpty())
        assertEquals(0, launcherBadge())
    }

    @Test fun rowsShowExpiredOrHowLongOwned() {
        val run = freshRun()
        val now = Instant.now().epochSecond
        // Three products, all bought 10 days ago: product 2 expired a day ago, product 3 expires
        // in 100 days, and product 1 has no expiry.
        API.addOwnedProduct(1, 2, OSProductOwnedInfo(purchase_time = now - 10 * dayS, expiry_time = now - dayS)).blockingFirst()
        API.addOwnedProduct(1, 3, OSProductOwnedInfo(comment = "Spare", purchase_time = now - 10 * dayS, expiry_time = now + 100 * dayS)).blockingFirst()
        API.addOwnedProduct(1, 1, OSProductOwnedInfo(purchase_time = now - 10 * dayS, expiry_time = null)).blockingFirst()
        run.launch()
        val list = (run.tab(3) as OwnedProductsFragment).ui.superRecyclerView.recyclerView
        val adapter = list.adapter as ProductResultsAdapter
        // Row 0 is the expired product. It shows the banner instead of the calendar, and with no
        // comment the row reads "No notes yet".
        val expired = list.row(0)
        assertTrue(expired.findViewById<View>(adapter.expireBannerResId).isShown)
        assertFalse(expired.findViewById<View>(adapter.calendarResId).isShown)
        assertTrue(texts(expired).contains("No notes yet"))
        val later = list.row(1)
        assertFalse(later.findViewById<View>(adapter.expireBannerResId).isShown)
        later.findViewById<View>(adapter.calendarResId).performClick()
        // The popup reports 11 days for a purchase made 10 × 86400 seconds ago.
        assertEquals(listOf("Owned for 11 days"), popupTexts())
        // The 100-day expiry is outside the window, and the already expired product adds no badge
        // either.
        assertEquals(emptyList<String>(), run.ownedTabBadge()) // none expires within 30 days

        // Without an expiry date, the row shows only the purchase date and the notes show none.
        val undated = list.products.indexOfFirst { it.product_id == 1 }
        // The undated row may lie off screen, so the list scrolls to it and settles before the row
        // is read.
        list.scrollToPosition(undated)
        run.settle()
        assertTrue(texts(list.row(undated)).contains(day(now - 10 * dayS)))
        list.row(undated).performClick()
        assertEquals("- - -", (run.settle() as OwnedNoteActivity).ui.expireDate.text.toString())

        // The expired row's holder, bound again to a product that is not owned, keeps nothing of the owned look.
        val holder = list.findViewHolderForAdapterPosition(0) as ProductResultsAdapter.ViewHolder
        // Records what onClickImage emits from here on; assertNoValues at the end shows a tap on a
        // row that is not owned emits nothing.
        val imageTaps = adapter.onClickImage.test()
        adapter.items = listOf(adapter.items[0].copy(owned_info = null, description = "Plain"))
        adapter.onBindViewHolder(holder, 0)
        holder.itemView.findViewById<View>(adapter.imageViewResId).performClick()
        run.settle()
        assertFalse(holder.itemView.findViewById<View>(adapter.expireBannerResId).isShown)
        // The expected colour is R.color.black_26 as resolved through the top activity.
        assertEquals(run.top.getColor(R.color.black_26), holder.itemView.findViewById<TextView>(adapter.descriptionResId).currentTextColor)
        imageTaps.assertNoValues()
    }

    @Test fun aDismissedExpiryPickerAndAFailedFirstSaveStillAddTheProductUndated() {
        val run = freshRun()
        run.details(2).ui.ownedButtonView.performClick()
        val edit = run.settle() as OwnedEditActivity
        edit.ui.expiryDate.performClick()
        // cancel dismisses the picker without choosing a date, so expiry keeps its placeholder.
        ShadowDialog.getLatestDialog().cancel()
        run.settle()
        assertEquals("- - -", edit.ui.expiryDate.text)
        // Inside whileServerDown the save fails and settle still returns the same form. The retry
        // after the block saves the undated entry.
        whileServerDown {
            edit.ui.saveBtn.performClick()
            assertEquals(edit, run.settle())
        }
        edit.ui.saveBtn.performClick()
        val note = run.settleUntil { run.top is OwnedNoteActivity } as OwnedNoteActivity
        assertEquals("- - -", note.ui.expireDate.text.toString())
        // Only product 2 is owned afterwards, so the failed attempt left no extra entry.
        assertEquals(listOf(2), API.productOwned(1, 1).blockingFirst().body()!!.map { it.product_id })
    }

    @Test fun anEmptyNextPageLeavesTheListShown() {
        val run = freshRun()
        // Contributed products make ids up to 20 exist, so the 20 owned items below fill exactly
        // one page.
        contribute(8, "Owned drink", 9)
        (1..20).forEach { API.addOwnedProduct(1, it, OSProductOwnedInfo(purchase_time = Instant.now().epochSecond)).blockingFirst() }
        run.launch()
        val owned = run.tab(3) as OwnedProductsFragment
        val list = owned.ui.superRecyclerView.recyclerView
        assertEquals(20, list.products.size)
        list.scrollToPosition(19)
        // Scrolling to the last row requests page 2, which comes back empty. The 20 rows stay and
        // the empty-state view does not appear.
        run.settleUntil { owned.vm.page == 2 }
        assertEquals(20, list.products.size)
        assertFalse(owned.ui.noResultView.isShown)
    }
}
