/*
 * Declares the app's HTTP API as a Retrofit interface and builds the client that serves it. The
 * companion's create() wires together three pieces: an OkHttp client whose interceptor adds Basic
 * authorization and a request-language header to each request that lacks Authorization, a Moshi
 * instance that can unwrap nested JSON envelopes, and an RxJava 2 call adapter. Retrofit then
 * generates the implementation from these. Each endpoint method describes one request, which is
 * sent when a caller subscribes to the returned Observable. Most responses are read through a
 * @Wrapped path, so the caller gets the inner object or list rather than the whole envelope.
 */
package com.landeria.app.api

import com.landeria.app.misc.OSGlobal
import com.landeria.app.misc.OSUserManager
import com.landeria.app.model.ChangePassword
import com.landeria.app.model.ForgetPasswordPayload
import com.landeria.app.model.HealthConditionDefinition
import com.landeria.app.model.IdentifyText
import com.landeria.app.model.IngredientDefinition
import com.landeria.app.model.OSCategory
import com.landeria.app.model.OSIngredient
import com.landeria.app.model.OSProduct
import com.landeria.app.model.OSRating
import com.landeria.app.model.OSResponse.CopywritingResponse
import com.landeria.app.model.OSResponse.ExpiryCountResponse
import com.landeria.app.model.OSResponse.FieldDefinitionResponse
import com.landeria.app.model.OSResponse.ProductCreateResponse
import com.landeria.app.model.OSResponse.PushStatusResponse
import com.landeria.app.model.OSResponse.RatingResponse
import com.landeria.app.model.OSResponse.ReportCreateResponse
import com.landeria.app.model.OSResponse.SystemResponse
import com.landeria.app.model.OSResponse.UserCreateResponse
import com.landeria.app.model.OSResponse.WeChatGetAccessTokenResponse
import com.landeria.app.model.OSResponse.WeChatUserInfoResponse
import com.landeria.app.model.OSUser
import com.landeria.app.model.OSUserAdapter
import com.landeria.app.model.ProductIDOnly
import com.landeria.app.model.ProductReport
import com.landeria.app.model.PushSettings
import com.landeria.app.product.create.model.ProductCreateRequest
import com.serjltt.moshi.adapters.FirstElement
import com.serjltt.moshi.adapters.Wrapped
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi
import io.reactivex.Observable
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import timber.log.Timber

/**
 * Most methods return Observable<Response<T>>, so a non-2xx status arrives as a Response whose
 * isSuccessful is false rather than as an error. Only network or conversion failures reach
 * onError. createProduct is the exception: it returns the body type directly, so a non-2xx status
 * is delivered as an error. Query parameters passed as null, such as categoryId or keyword in
 * searchProducts, are left out of the URL. Paged methods need an explicit page_number, and
 * item_per_page defaults to OSGlobal.itemPerPage.
 */
interface OSAPIService {
    /**
     * Holds the factory; the interface itself has no state.
     */
    companion object {
        /**
         * Each call builds a separate OkHttpClient, Moshi and Retrofit, so connection pools are
         * not shared between instances returned by different calls.
         */
        fun create(): OSAPIService {
            // Routes OkHttp's log lines into Timber instead of the logger's default output.
            val loggingInterceptor = HttpLoggingInterceptor(object: HttpLoggingInterceptor.Logger {
                // Called once per log line the interceptor produces.
                override fun log(message: String) {
                    // Timber.tag applies only to the next log call, so the tag has to be set again
                    // on every message.
                    Timber.tag("OKHttp").d(message)
                }

            })

            // The 120-second write timeout bounds how long sending a request body may take, for
            // example the image body in uploadPhoto. Application interceptors run in the order
            // they are added. The logging interceptor therefore sees each request before the
            // header interceptor below changes it, so logged requests do not show the
            // Authorization or Request-Language headers that it adds.
            val okclient = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)

                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(replacementRedirect)
                    .addInterceptor { chain ->
                        var req = chain.request()

                        // Add authorization and language headers unless the request already carries authorization
                        if (req.header("Authorization").isNullOrBlank()) {
                            // Requests are immutable, so the headers are added to a copy, which
                            // replaces req below.
                            val builder = req.newBuilder()
                            // Both checks must pass. A user marked as logged in whose token is
                            // null still falls through to the fixed account below.
                            if (OSUserManager.isLoggedIn && OSUserManager.userToken != null) {
                                // The token is sent as the Basic username with an empty password,
                                // so the header carries the Base64 of "token:". The non-null
                                // assertion relies on this second userToken read returning
                                // the same non-null value that the check above saw.
                                builder.header("Authorization", Credentials.basic(OSUserManager.userToken!!, ""))
                            } else {
                                // Fixed Basic credentials for calls made before a user token
                                // exists, such as signUp, loginEmail or the check_existence
                                // lookups.
                                builder.header("Authorization", Credentials.basic("root", "YOUR_API_PASSWORD"))
                            }

                            // header() replaces any existing value of the same name. Because this
                            // line sits inside the Authorization check, a request that already
                            // carries its own Authorization, for example through uploadPhoto's
                            // HeaderMap, is sent without Request-Language.
                            builder.header("Request-Language", OSUserManager.getUserLanguage());
                            // Reassigning req is what makes proceed() send the modified copy;
                            // without it the headers built above would be dropped.
                            req = builder.build()
                        }
                        // A request whose Authorization header is present and non-blank passes
                        // through unchanged. A header that is empty or only whitespace counts as
                        // missing and is overwritten by header() above.
                        chain.proceed(req)
                    }
                    .build()

            // Wrapped.ADAPTER_FACTORY serves methods annotated with @Wrapped by descending the
            // given key path before decoding. For example, with path response→user, a body like
            // {"response":{"user":{…}}} yields just the OSUser. FirstElement.ADAPTER_FACTORY then
            // lets getIngredent take the first item of the unwrapped ingredients array as a single
            // OSIngredient. OSUserAdapter supplies custom OSUser conversion, and
            // KotlinJsonAdapterFactory covers the remaining Kotlin model classes by reflection.
            val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .add(Wrapped.ADAPTER_FACTORY)
                    .add(FirstElement.ADAPTER_FACTORY)
                    .add(OSUserAdapter())
                    .build()

            // The base URL ends in a slash, so relative paths such as "users/login" are appended
            // under it. The absolute WeChat URLs and the @Url argument of uploadPhoto replace it
            // entirely. The RxJava2 adapter creates cold Observables, so each subscription issues
            // its own HTTP call.
            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .baseUrl("https://api.app.example/api/v1/")
                    .client(okclient)
                    .build().create(OSAPIService::class.java)
        }
    }

    // Third Party Login
    @POST("users/login/login_type/{login_type}")
    @Wrapped(path = arrayOf("response", "user"))
    fun loginThirdParty(@Path("login_type") loginType:Int, @Body user: OSUser): Observable<Response<OSUser?>>

    // Third Party Login
    @GET("https://api.weixin.qq.com/sns/oauth2/access_token")
    fun getWeChatAccessToken(@Query("appid") appId: String, @Query("secret") appSecret: String, @Query("code") code: String, @Query("grant_type") grant_type: String): Observable<Response<WeChatGetAccessTokenResponse?>>

    // Third Party Login
    @GET("https://api.weixin.qq.com/sns/userinfo")
    fun getWeChatUserInfo(@Query("access_token") accessToken: String, @Query("openid") openId: String): Observable<Response<WeChatUserInfoResponse?>>

    // Email Login
    @POST("users/login")
    @Wrapped(path = arrayOf("response", "user"))
    fun loginEmail(@Body user: OSUser): Observable<Response<OSUser?>>


    // Logout
    @POST("users/{user_id}/logout")
    fun logout(@Path("user_id") userId: Int, @Body user: OSUser): Observable<Response<ResponseBody?>>

    // Check email
    @GET("users/email/{email}/check_existence")
    fun checkEmail(@Path("email") email: String): Observable<Response<ResponseBody?>>

    // Check display name
    @GET("users/display_name/{name}/check_existence")
    fun checkDisplayName(@Path("name") name: String): Observable<Response<ResponseBody?>>

    // Check 3rd party login id
    @GET("users/login_type/{login_type}/login_id/{login_id}/check_existence")
    fun checkThirtPartyLoginId(@Path("login_type") loginType: Int, @Path("login_id") id: String): Observable<Response<ResponseBody?>>

    // Get User Information
    @GET("users/{user_id}")
    @Wrapped(path = arrayOf("response", "user"))
    fun getMe(@Path("user_id") id: Int): Observable<Response<OSUser?>>

    // Create User (Register)
    @POST("users/")
    @Wrapped(path = arrayOf("response"))
    fun signUp(@Body user: OSUser): Observable<Response<UserCreateResponse?>>

    // Forget password
    @POST("users/forgot_password")
    fun forgetPassword(@Body body: ForgetPasswordPayload): Observable<Response<ResponseBody?>>

    // Change password
    @POST("users/{user_id}/change_password")
    fun changePassword(@Path("user_id") id: Int, @Body body: ChangePassword): Observable<Response<ResponseBody?>>

    // Change user information
    @PUT("users/{user_id}")
    @Wrapped(path = arrayOf("response"))
    fun updateUser(@Path("user_id") id: Int, @Body user: OSUser): Observable<Response<UserCreateResponse?>>

    // Get product by barcode
    @GET("products/barcode/{barcode}")
    @Wrapped(path = arrayOf("response", "product"))
    fun getProductByBarcode(@Path("barcode") barcode: String): Observable<Response<OSProduct?>>

    // Create product
    @POST("products/users/{user_id}")
    @Wrapped(path = arrayOf("response", "product"))
    fun createProduct(@Path("user_id") id: Int, @Body createRequest: ProductCreateRequest): Observable<ProductCreateResponse?>

    // Get copywriting
    @GET("copywriting")
    @Wrapped(path = arrayOf("response"))
    fun copywriting(): Observable<Response<CopywritingResponse?>>

    // Get field definitions
    @GET("fields/definitions")
    @Wrapped(path = arrayOf("response"))
    fun fieldDefinitions(): Observable<Response<FieldDefinitionResponse?>>

    // Sub categories of a category
    @GET("categories/{category_id}/sub_categories")
    @Wrapped(path = arrayOf("response", "categories"))
    fun categories(@Path("category_id") categoryId: Int): Observable<Response<List<OSCategory>?>>

    // Get product
    @GET("products/{product_id}")
    @Wrapped(path = arrayOf("response", "product"))
    fun getProduct(@Path("product_id") id: Int): Observable<Response<OSProduct?>>

    // Get owned products
    @GET("users/{user_id}/owned_products")
    @Wrapped(path = arrayOf("response", "products"))
    fun productOwned(@Path("user_id") id: Int, @Query("page_number") pageNumber: Int, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage): Observable<Response<List<OSProduct>?>>

    // Get saved products
    @GET("users/{user_id}/saved_products")
    @Wrapped(path = arrayOf("response", "products"))
    fun productSaved(@Path("user_id") id: Int, @Query("page_number") pageNumber :Int, @Query("sort_by") sort:String? = OSProduct.Sorting.RatingDesc.str, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage):Observable<Response<List<OSProduct>?>>

    // Search Alternative Products
    @GET("search/alternative_products/{product_id}")
    @Wrapped(path = arrayOf("response", "products"))
    fun searchAlternativeProducts(@Path("product_id") id: Int,  @Query("page_number") pageNumber: Int = 1, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage, @Query("sort_by") sortBy:String = OSProduct.Sorting.RatingAsc.str): Observable<Response<List<OSProduct>>>

    // Search Products
    @GET("search/products")
    @Wrapped(path = arrayOf("response", "products"))
    fun searchProducts(@Query("category_id") categoryId: Int?, @Query("search_word") keyword: String?, @Query("page_number") pageNumber: Int, @Query("sort_by") sort:String? = null, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage): Observable<Response<List<OSProduct>?>>

    // Search Ingredeients
    @GET("search/ingredients")
    @Wrapped(path = arrayOf("response", "ingredients"))
    fun searchIngredients(@Query("search_word") searchWord: String? = null, @Query("page_number") pageNumber: Int, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage): Observable<Response<List<IngredientDefinition>?>>


    // Search Health Conditions
    @GET("search/health_conditions")
    @Wrapped(path = arrayOf("response", "health_conditions"))
    fun searchHealthConditions(@Query("search_word") searchWord: String? = null, @Query("page_number") pageNumber: Int, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage): Observable<Response<List<HealthConditionDefinition>?>>

    // Contribution history
    @GET("users/{user_id}/contribution_history")
    @Wrapped(path = arrayOf("response", "products"))
    fun contributionHistory(@Path("user_id") userId: Int, @Query("page_number") pageNumber:Int, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage): Observable<Response<List<OSProduct>?>>

    /**
     * Lists products in the category that contain none of the ingredients the server links to the
     * given health condition. Both IDs go into the path, and sorting defaults to RatingDesc.
     */
    @GET("products/categories/{category_id}/health_conditions/{health_condition_id}/without_health_affecting_ingredients")
    @Wrapped(path = arrayOf("response", "products"))
    fun productWithoutHealthAffect(@Path("category_id") categoryId: Int, @Path("health_condition_id") conditionId: Int, @Query("page_number") pageNumber:Int, @Query("sort_by") sort:String? = OSProduct.Sorting.RatingDesc.str, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage): Observable<Response<List<OSProduct>?>>

    /**
     * Counterpart of the previous method: the path differs only in its last segment, so it lists
     * products in the category that do contain such ingredients. It uses the same defaults for
     * sort and page size.
     */
    @GET("products/categories/{category_id}/health_conditions/{health_condition_id}/with_health_affecting_ingredients")
    @Wrapped(path = arrayOf("response", "products"))
    fun productWithHealthAffect(@Path("category_id") categoryId: Int, @Path("health_condition_id") conditionId: Int, @Query("page_number") pageNumber:Int, @Query("sort_by") sort:String? = OSProduct.Sorting.RatingDesc.str, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage): Observable<Response<List<OSProduct>?>>


    // Post product problem report
    @POST("products/{product_id}/problem")
    @Wrapped(path = arrayOf("response", "problem_product"))
    fun postProductReport(@Path("product_id") productId: Int, @Body report: ProductReport): Observable<Response<ReportCreateResponse?>>

    // Get system versions
    @GET("systems/versions")
    @Wrapped(path = arrayOf("response"))
    fun systems(): Observable<Response<SystemResponse?>>

    // Delete a saved Product
    @DELETE("users/{user_id}/saved_products/{product_id}")
    fun deleteSavedProduct(@Path("user_id") userId: Int, @Path("product_id") productId: Int): Observable<Response<ResponseBody?>>

    // Save a product
    @POST("users/{user_id}/saved_products")
    fun saveProduct(@Path("user_id") userId: Int, @Body body: ProductIDOnly): Observable<Response<ResponseBody?>>

    // Add an owned product
    @POST("users/{user_id}/owned_products/{product_id}")
    @Wrapped(path = arrayOf("response", "product"))
    fun addOwnedProduct(@Path("user_id") userId: Int, @Path("product_id") productId: Int, @Body info: OSProduct.OSProductOwnedInfo): Observable<Response<OSProduct?>>

    // Edit an owned product
    @PUT("users/{user_id}/owned_products/{product_id}/instance/{instance}")
    @Wrapped(path = arrayOf("response", "product"))
    fun editOwnedProduct(@Path("user_id") userId: Int, @Path("product_id") productId: Int, @Path("instance") instance: Int, @Body info: OSProduct.OSProductOwnedInfo): Observable<Response<OSProduct?>>

    // Delete an owned product
    @DELETE("users/{user_id}/owned_products/{product_id}/instance/{instance}")
    fun deleteOwnedProduct(@Path("user_id") userId: Int, @Path("product_id") productId: Int, @Path("instance") instance: Int): Observable<Response<ResponseBody?>>

    // Get the product review for the given product
    @GET("products/{product_id}/rating")
    @Wrapped(path = arrayOf("response"))
    fun getReviews(@Path("product_id") productId: Int, @Query("page_number") pageNumber: Int, @Query("item_per_page") itemPerPage: Int = OSGlobal.itemPerPage): Observable<Response<RatingResponse?>>

    // Post Rating
    @POST("products/{product_id}/rating")
    fun postReviews(@Path("product_id") productId: Int, @Body review: OSRating): Observable<Response<ResponseBody?>>

    // Images handling
    @PUT
    fun uploadPhoto(@Url fullUrl: String, @HeaderMap headers: HashMap<String, String>, @Body imageBody: RequestBody): Observable<Response<ResponseBody?>>

    // Push Settings for the new token. Registers token to the server
    @POST("systems/push_notification_settings")
    fun pushSettings(@Body settings: PushSettings): Observable<Response<ResponseBody?>>

    // Get the settings for push service
    @GET("systems/push_notification_settings/notification_service/{service}/device_token/{token}")
    @Wrapped(path = arrayOf("response", "status_message"))
    fun getPushSettings(@Path("token") token:String, @Path("service") service: String = "GCM"): Observable<Response<PushStatusResponse?>>

    // Get owned product expiry count
    @GET("users/{user_id}/owned_product_expiry_count")
    @Wrapped(path = arrayOf("response"))
    fun getProuctExpiryCount(@Path("user_id") userId: Int): Observable<Response<ExpiryCountResponse?>>

    // Identify ingredients in text
    @POST("ingredients/identify")
    @Wrapped(path = arrayOf("response", "Identifiable Ingredients"))
    fun identifyIngredients(@Body body: IdentifyText): Observable<Response<List<OSIngredient>?>>

    // Get ingredent
    @GET("ingredients/")
    @Wrapped(path = arrayOf("response", "ingredients"))
    @FirstElement
    fun getIngredent(@Query("id") id :Int): Observable<Response<OSIngredient?>>
}
