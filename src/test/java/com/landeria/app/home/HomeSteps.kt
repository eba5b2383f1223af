package com.landeria.app.home

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.landeria.app.AppRun
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.home.main.HomeFragment
import com.landeria.app.misc.OSUserManager
import com.landeria.app.product.create.model.ProductCreateRequest
import com.landeria.app.tap
import com.landeria.app.views
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the app, its clock moving on so that delayed posts run too, until [done] holds. */
fun AppRun.until(maxMs: Long = 30000, done: () -> Boolean): Activity {
    val end = System.nanoTime() + maxMs * 1_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out on ${top.javaClass.simpleName}: ${texts()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        settle(50)
    }
    return top
}

/** Signed in, launched from Splash, on Main's Home tab with its product list loaded. */
fun AppRun.home(): HomeFragment {
    val main = signedIn().launch() as MainActivity
    until { main.homeFragment.childFragmentManager.fragments.isNotEmpty() && texts().contains("Herbal Clean Shampoo") }
    return main.homeFragment
}

/** Opens the database menu, taps [button] in it and waits until the menu has closed. */
fun AppRun.chooseDatabase(home: HomeFragment, button: View) {
    home.ui.menuCurrent.performClick()
    until { home.ui.inMenu && !home.ui.isMenuAnimating }
    button.performClick()
    until { !home.ui.inMenu && !home.ui.isMenuAnimating }
}

/** Types [word] into the focused search field and presses the keyboard's Search key. */
fun HomeFragment.search(word: String) {
    val field = ui.searchBar.searchField
    field.requestFocus()
    shadowOf(activity).setCurrentFocus(field)
    field.setText(word)
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
}

/** [n] products named "[name] 1".."[name] n" contributed by the signed-in tester (create signedIn() first). */
fun addProducts(n: Int, name: String, categoryId: Int? = null, ingredients: String = "") = (1..n).forEach {
    API.createProduct(OSUserManager.userId!!, ProductCreateRequest(name = "$name $it", categoryId = categoryId, ingredients = ingredients)).blockingFirst()
}

/** Lets [ms] of the app's time pass, then settles. */
fun AppRun.pass(ms: Long = 1000): Activity {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    return settle()
}

/** Picks the list row that shows [text], as a tap on it does. */
fun android.widget.ListView.pick(text: String) {
    val i = (0 until adapter.count).first { i -> adapter.getView(i, null, this).views().any { (it as? TextView)?.text?.toString() == text } }
    performItemClick(getChildAt(i - firstVisiblePosition), i, adapter.getItemId(i))
}

/** From Home's product page through its Categories link to the grid, then down the levels named in [path]. */
fun AppRun.category(home: HomeFragment, vararg path: String): Activity {
    (home.childFragmentManager.fragments.single() as com.landeria.app.home.product.HomeProductFragment).ui.categoryButton.performClick()
    until { texts().contains(path[0]) }
    home.view!!.tap(path[0])
    for (level in path.drop(1)) {
        until { (top as? com.landeria.app.share.SubcategoryListActivity)?.ui?.listView?.adapter?.count ?: 0 > 0 && texts().contains(level) }
        (top as com.landeria.app.share.SubcategoryListActivity).ui.listView.pick(level)
    }
    return settle()
}
