package com.landeria.app.tutorial

import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.landeria.app.AppRun
import com.landeria.app.misc.OSUserManager
import com.landeria.app.settings.SettingsActivity
import com.landeria.app.settings.item
import com.landeria.app.settings.openSettings
import com.landeria.app.views
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J39: the tutorial slideshow. */
@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    private fun image(set: String, page: Int) = RuntimeEnvironment.getApplication().resources
            .getIdentifier("tutorial_${set}_${page + 1}", "drawable", "com.landeria.app")

    private fun ImageView.shows() = shadowOf(drawable).createdFromResId

    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // 1080x1920 px
    @Test fun aTapGoesOnAndTheLastOneCloses() {
        OSUserManager.saveUserLanguage("en")
        val run = AppRun().signedIn()
        run.openSettings()
        run.item("Tutorial").performClick()
        val list = (run.settle() as TutorialActivity).ui.recyclerView
        for (page in 0 until 8) {
            assertEquals(page, (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
            val slide = list.findViewHolderForAdapterPosition(page)!!.itemView
            assertEquals(listOf(list.width, list.height), listOf(slide.width, slide.height)) // one full slide at a time
            val shown = slide.views().filterIsInstance<ImageView>().single()
            assertEquals(image("en", page), shown.shows())
            shown.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the scroll to the next slide
            run.settle()
        }
        assertEquals(SettingsActivity::class.java, run.top.javaClass)
    }

    @Test fun theImagesFollowTheLanguage() {
        AppRun()
        mapOf("en" to "en", "zh-TW" to "tc", "zh-CN" to "sc").forEach { (language, set) ->
            OSUserManager.saveUserLanguage(language)
            val adapter = TutorialAdapter()
            assertEquals(8, adapter.itemCount)
            for (page in 0 until 8) {
                val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
                adapter.bindViewHolder(holder, page)
                assertEquals("$language $page", image(set, page), holder.itemView.views().filterIsInstance<ImageView>().single().shows())
            }
        }
    }
}
