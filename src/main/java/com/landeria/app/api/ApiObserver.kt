/*
 * Turns each Retrofit Response from an RxJava stream into exactly one callback. A 2xx response
 * with a non-null body goes to successCallback. Non-2xx codes, null bodies and stream errors go to
 * failureCallback with whatever Throwable and error-body text are available.
 */
package com.landeria.app.api

import com.landeria.app.utils.log
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.HttpException
import retrofit2.Response

class ApiObserver<T>(
    val successCallback: (T) -> Unit,
    val failureCallback: (error: Throwable?, errorBodyStr: String?) -> Unit
) : Observer<Response<T>> {

    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {
        log("api observer on subscribe")
    }

    override fun onNext(response: Response<T>) {
        // The range is inclusive, so 299 counts as success and 300 fails with no Throwable,
        // passing only the error body text.
        if (response.code() !in 200..299) {
            log("on next failure, code: ${response.code()}")
            val body = response.errorBody()

            // string() consumes the body stream, so the text is read once here and that same value
            // is both logged and passed on.
            val bodyStr = body?.string()
            log("on next failure, error body: $bodyStr")
            onApiCallFailure(errorBodyStr = bodyStr)
            return
        }

        // check if body present else call failure
        response.body()?.let {
            log("on next success, code: ${response.code()}")
            onApiCallSuccess(it)
        } ?: run {
            log("on next failure, body null, code: ${response.code()} ")
            onApiCallFailure()
        }
    }

    override fun onError(e: Throwable) {
        log("api on error: ${e.message}")
        // Only HttpException carries a response, so only that case can pass error body text; other
        // errors pass the Throwable alone.
        if (e is HttpException) {
            val msgBody = e.response()?.errorBody()
            val errorStr = msgBody?.string()
            log("api error body: $errorStr")

            onApiCallFailure(e, errorStr)
        } else {
            onApiCallFailure(e)
        }
    }

    private fun onApiCallSuccess(body: T) {
        successCallback.invoke(body)
    }

    private fun onApiCallFailure(error: Throwable? = null, errorBodyStr: String? = null) {
        failureCallback.invoke(error, errorBodyStr)
    }
}
