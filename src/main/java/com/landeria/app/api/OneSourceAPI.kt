package com.landeria.app.api

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Built on first access, then the same instance is shared by every caller.
 */
val API by lazy { OSAPIService.create() }



// IO thread on subscribe(), UI thread on observe()
fun <T> Observable<T>.routeAsyncToUI(): Observable<T> {
    return this
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { }
}
