// Stand-in for Anko (org.jetbrains.anko): AnkoComponent/AnkoContext, UI {}, dip/dimen, find and small helpers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import java.util.concurrent.Executors
import java.util.concurrent.Future

@DslMarker
@Target(AnnotationTarget.TYPE)
annotation class AnkoViewDslMarker

class AnkoException(message: String) : RuntimeException(message)

interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) = throw UnsupportedOperationException()
    override fun removeView(view: View) = throw UnsupportedOperationException()

    companion object {
        fun <T> create(ctx: Context, owner: T, setContentView: Boolean = false): AnkoContext<T> =
                AnkoContextImpl(ctx, owner, setContentView)

        /** Views added to the returned context go straight into [owner]. */
        fun <T : ViewGroup> createDelegate(owner: T): AnkoContext<T> = object : AnkoContext<T> {
            override val ctx: Context = owner.context
            override val owner: T = owner
            override val view: View = owner
            override fun addView(view: View, params: ViewGroup.LayoutParams?) =
                    if (params == null) owner.addView(view) else owner.addView(view, params)
        }
    }
}

/** Holds the one root view built in it; with [setContentView] it also becomes the activity's content. */
open class AnkoContextImpl<T>(override val ctx: Context, override val owner: T, private val setContentView: Boolean) : AnkoContext<T> {
    private var myView: View? = null

    override val view: View
        get() = myView ?: throw IllegalStateException("View was not set previously")

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        if (myView != null) throw IllegalStateException("View is already set: $myView")
        myView = view
        params?.let { view.layoutParams = it }
        // The library unwraps ContextWrapper layers to reach the activity and throws
        // IllegalStateException when it finds none. This cast throws ClassCastException for any
        // context that is not itself an Activity.
        if (setContentView) (ctx as Activity).setContentView(view)
    }
}

inline fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> = AnkoContextImpl(this, this, false).apply(init)

fun <T : Activity> AnkoComponent<T>.setContentView(activity: T): View = createView(AnkoContextImpl(activity, activity, true))

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)
fun View.dip(value: Float): Int = context.dip(value)
fun AnkoContext<*>.dip(value: Int): Int = ctx.dip(value)
fun AnkoContext<*>.dip(value: Float): Int = ctx.dip(value)

fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)
fun View.dimen(resource: Int): Int = context.dimen(resource)

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

val Context.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

private val asyncExecutor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }

/** Runs [task] on a background thread; a throwable it raises is printed, not rethrown. */
fun <T> T.doAsync(task: () -> Unit): Future<Unit> = asyncExecutor.submit<Unit> {
    // The library's doAsync also takes an exceptionHandler and runs task with an AnkoAsyncContext
    // receiver offering uiThread. Here task gets neither, so code inside it cannot call uiThread.
    try {
        task()
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
