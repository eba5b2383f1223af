package com.landeria.app.product

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landeria.app.AppRun
import com.landeria.app.api.API
import com.landeria.app.base.MainActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSProduct
import com.landeria.app.product.create.model.ProductCreateRequest
import com.landeria.app.product.detail.ProductDetailsActivity
import com.landeria.app.product.list.ProductResultsAdapter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import replacement.ReplacementServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The seed's server state, with no session left by an earlier test of the class. */
internal fun freshServer(): AppRun = AppRun().also { ReplacementServer.reset(); OSUserManager.isLoggedIn = false }

/** The seed's server state and its user 1 signed in, as a returning user. */
internal fun freshRun(): AppRun = freshServer().signedIn()

/** Products user 1 contributes in category [categoryId] (they count as contributions and earn points). */
internal fun contribute(count: Int, name: String, categoryId: Int) = repeat(count) {
    API.createProduct(1, ProductCreateRequest(name = "$name $it", categoryId = categoryId)).blockingFirst()
}

/** A product link opened from outside: the app starts and shows that product's details. */
internal fun AppRun.details(id: Int): ProductDetailsActivity {
    launch(Intent(Intent.ACTION_VIEW, Uri.parse("landeria://product/$id")))
    return loaded()
}

/** Settles until a product details screen is on top with its product shown. */
internal fun AppRun.loaded() = settleUntil { (top as? ProductDetailsActivity)?.vm?.productResponse?.value != null } as ProductDetailsActivity

internal val AppRun.main get() = stack.first { it.first.get() is MainActivity }.first.get() as MainActivity

/** A tap on the bottom navigation's tab [index]; returns the tab's fragment. */
internal fun AppRun.tab(index: Int): Fragment {
    main.bottomNav.currentItem = index
    settle()
    return main.supportFragmentManager.findFragmentById(main.containerId)!!
}

/** Leaves the screens above the first one of class [c]. */
internal fun AppRun.backTo(c: Class<out Activity>): Activity {
    while (top.javaClass != c) { top.finish(); settle() }
    return top
}

internal fun texts(v: View): List<String> = when (v) {
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
    else -> emptyList()
}

internal fun popupTexts() = texts(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)

internal fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

internal val RecyclerView.products: List<OSProduct> get() = (adapter as ProductResultsAdapter).items

/** The user's swipe of row [i], as the list's ItemTouchHelper reports it. */
internal fun RecyclerView.swipe(i: Int) {
    val helper = (0 until itemDecorationCount).map { getItemDecorationAt(it) }.first { it is ItemTouchHelper }
    val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
    (callback as ItemTouchHelper.Callback).onSwiped(findViewHolderForAdapterPosition(i)!!, ItemTouchHelper.LEFT)
}

internal fun day(seconds: Long): String = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(seconds * 1000))

/** A launcher that shows badges (ShortcutBadger's default protocol) is the phone's home app. */
internal fun launcherTakesBadges() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val receiver = ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver")
    pm.addReceiverIfNotPresent(receiver)
    pm.addIntentFilterForReceiver(receiver, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
}

/** The count the launcher was last told to show on the app's icon. */
internal fun launcherBadge() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.getIntExtra("badge_count", -1)
