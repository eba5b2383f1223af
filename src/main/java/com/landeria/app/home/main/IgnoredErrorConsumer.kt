/*
 * RxJava error consumer that swallows every Throwable without logging it.
 */
package com.landeria.app.home.main

import io.reactivex.functions.Consumer

object IgnoredErrorConsumer : Consumer<Throwable> {
    override fun accept(err: Throwable) {
        /* Ignore! */
    }
}
