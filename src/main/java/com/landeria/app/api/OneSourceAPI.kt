package com.landeria.app.api

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.Interceptor

/**
 * Built on first access, then the same instance is shared by every caller.
 */
val API by lazy { OSAPIService.create() }

// With the system property app.replacement (e.g. http://127.0.0.1:8080) every request goes to that server instead.
val replacementRedirect = Interceptor { chain ->
    val to = System.getProperty("app.replacement")?.let { HttpUrl.get(it) }
    val req = chain.request()
    chain.proceed(if (to == null) req else req.newBuilder().url(req.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build()).build())
}



// IO thread on subscribe(), UI thread on observe()
fun <T> Observable<T>.routeAsyncToUI(): Observable<T> {
    return this
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { }
}
