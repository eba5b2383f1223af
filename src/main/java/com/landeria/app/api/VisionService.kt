/*
 * Declares the Retrofit interface for image annotation and builds its client. The client uses
 * Moshi for JSON and RxJava 2 Observables, and imageAnnotate posts a VisionRequest with a default
 * URL and key.
 */
package com.landeria.app.api

import com.landeria.app.model.VisionAnnotationResponse
import com.landeria.app.model.VisionRequest
import com.serjltt.moshi.adapters.FirstElement
import com.serjltt.moshi.adapters.Wrapped
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url
import timber.log.Timber

const val ANNOTATE_URL = "https://vision.googleapis.com/v1/images:annotate"
/**
 * Sent by default as the "key" query parameter of imageAnnotate.
 */
const val API_KEY = "YOUR_API_KEY"

interface VisionService {
    /**
     * These Moshi qualifiers take the "responses" array out of the body and parse only its first
     * element. Wrapping in Response means any HTTP status is emitted as a value, and only network
     * or parse failures error the stream.
     */
    @FirstElement
    @Wrapped(path = ["responses"])
    @POST
    fun imageAnnotate(@Body request: VisionRequest,
                      @Url url: String = ANNOTATE_URL,
                      @Query("key") apiKey: String = API_KEY): Observable<Response<VisionAnnotationResponse>>

    companion object {
        fun create(): VisionService {
            // Sends OkHttp log lines to Timber under the tag "OKHttp".
            val logging: HttpLoggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { Timber.tag("OKHttp").d(it) })
            // Interceptors run in the order they are added, so logging sees the URL before
            // replacementRedirect rewrites it.
            val client: OkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(logging).addInterceptor(replacementRedirect).build()

            // The Wrapped and FirstElement factories must be registered here, or the annotations
            // on imageAnnotate cannot be handled.
            val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .add(Wrapped.ADAPTER_FACTORY)
                    .add(FirstElement.ADAPTER_FACTORY)
                    .build()

            // Retrofit needs a base URL that ends in "/", even when a call supplies its own URL.
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .baseUrl("https://vision.googleapis.com/v1/")
                    .client(client)
                    .build()
            // Each call builds a new client; VisionAPI keeps just one.
            return retrofit.create<VisionService>(VisionService::class.java)
        }

    }
}
