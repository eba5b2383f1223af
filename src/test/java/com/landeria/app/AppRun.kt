package com.landeria.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.landeria.app.api.API
import com.landeria.app.landing.SplashActivity
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.OSUser
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import replacement.ReplacementServer

/**
 * Runs the app as Android would, under Robolectric: the replacement server on loopback with the app pointed at it,
 * every activity the app starts created on top of a stack, finished ones dropped with their results handed back,
 * and the main looper run until the screen settles. Intents for other apps land in [external].
 */
class AppRun {
    companion object {
        // Rx tasks by when they were scheduled (Long.MAX_VALUE while running); ones waiting over 2 s count as timers
        private val tasks = ConcurrentHashMap<Any, Long>()
        init {
            RxJavaPlugins.setScheduleHandler { r ->
                val key = Any()
                tasks[key] = System.nanoTime()
                Runnable { tasks[key] = Long.MAX_VALUE; try { r.run() } finally { tasks.remove(key) } }
            }
        }
        fun busy() = tasks.values.any { it == Long.MAX_VALUE || System.nanoTime() - it < 2_000_000_000 }
    }

    val stack = ArrayList<Pair<ActivityController<out Activity>, Intent>>()
    val external = ArrayList<Intent>()
    val top: Activity get() = stack.last().first.get()

    init {
        // one server a test JVM (surefire forks one for each test class): its state lasts across the class's tests
        if (System.getProperty("app.replacement") == null) System.setProperty("app.replacement", ReplacementServer.start())
        // Android creates the manifest's start-up providers before the app runs; Robolectric leaves them to us.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.landeria.app.FacebookInitProvider")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.landeria.app.firebaseinitprovider")
    }

    /** A stored login, as a user who signed in earlier has it: the app's own login call, then its saveUser. */
    fun signedIn(email: String = "tester@example.com", password: String = "secret123"): AppRun {
        OSUserManager.saveUser(API.loginEmail(OSUser().apply { this.email = email; this.password = password }).blockingFirst().body()!!)
        return this
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): Activity {
        start(intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java))
        return settle()
    }

    /**
     * Lets the app work until nothing has changed for [quietMs] with no Rx work under way or just scheduled (or until
     * [maxMs] passed); returns the top activity.
     */
    fun settle(quietMs: Long = 300, maxMs: Long = 60000): Activity {
        idle(quietMs, maxMs)
        return top
    }

    /** As [settle], for when the app may have closed its last screen. */
    fun idle(quietMs: Long = 300, maxMs: Long = 60000) {
        val end = System.nanoTime() + maxMs * 1_000_000
        var quietSince = System.nanoTime()
        while (System.nanoTime() < end && System.nanoTime() - quietSince < quietMs * 1_000_000) {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { start(it); changed = true }
            stack.filter { it.first.get().isFinishing }.forEach { finished(it); changed = true }
            if (changed || busy() || !shadowOf(Looper.getMainLooper()).isIdle) quietSince = System.nanoTime() else Thread.sleep(20)
        }
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
        // the image cropper's screen is a library activity of the app itself, not another app
        if (name == null || !name.startsWith("com.landeria.app") && !name.startsWith("com.theartofdev.edmodo.cropper")) { external += intent; return }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) stack.indexOfLast { it.first.get().javaClass.name == name }.takeIf { it >= 0 }?.let { i ->
            stack.drop(i + 1).forEach { it.first.pause().stop().destroy() }
            while (stack.size > i + 1) stack.removeAt(stack.size - 1)
            stack[i].first.newIntent(intent).resume()
            return
        }
        stack.lastOrNull()?.first?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup() to intent
    }

    private fun finished(entry: Pair<ActivityController<out Activity>, Intent>) {
        val wasTop = stack.last() === entry
        val shadow = shadowOf(entry.first.get())
        entry.first.pause().stop().destroy()
        stack.remove(entry)
        val below = stack.lastOrNull() ?: return
        if (wasTop) {
            try { shadowOf(below.first.get()).receiveResult(entry.second, shadow.resultCode, shadow.resultIntent) } catch (e: RuntimeException) { }
            below.first.restart().resume()
        }
    }

    /** The texts shown on the top screen, in layout order. */
    fun texts(root: View = top.window.decorView): List<String> = when {
        !root.isShown -> emptyList()
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        root is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }

    /** A tap on [button] asks the speech recogniser, which hears [words]. */
    fun speak(button: View, vararg words: String) {
        button.performClick()
        settle()
        val ask = external.single()
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.action)
        shadowOf(top).receiveResult(ask, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*words)))
    }

    /** settle() until [done] holds, for work the app waits for off the main thread (network, workers). */
    fun settleUntil(maxMs: Long = 30000, done: () -> Boolean): Activity {
        val end = System.nanoTime() + maxMs * 1_000_000
        while (!done() && System.nanoTime() < end) settle(100)
        return settle()
    }
}

/** Runs [block] while the replacement server is unreachable, and brings it back after. */
fun <T> whileServerDown(block: () -> T): T {
    ReplacementServer.down(true)
    try {
        return block()
    } finally {
        ReplacementServer.down(false)
    }
}

/** Sends the scroll notice that the next frame would send to this view's tree listeners: Robolectric draws no frames. */
fun View.sendScrollNotice() {
    ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }.invoke(viewTreeObserver)
}

/** Every view under this one, itself first, shown or not. */
fun View.views(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() } else listOf(this)

fun View.textView(text: String): TextView = views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }

/** Taps the shown text [text], as a finger does: the nearest view that handles clicks gets it. */
fun View.tap(text: String) {
    var v: View = textView(text)
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
}
