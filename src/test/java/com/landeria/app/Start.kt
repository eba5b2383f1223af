package com.landeria.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start (README): `mvn -B test -Dtest=Start` launches it and prints where it got to. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val run = AppRun()
        val screen = run.launch()
        println("Settled on ${screen.javaClass.simpleName}: ${run.texts().joinToString(" | ")}")
    }
}
