/*
 * Sets up process-wide state when the application starts. It keeps itself in a static slot for
 * global access, creates and registers the WeChat API client, and observes every activity's
 * lifecycle. Each transition is logged, and a stop is also posted as an ActivityStopped event on
 * KBus.
 */
package com.landeria.app.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import cafe.adriel.kbus.KBus

import com.landeria.app.landing.SplashActivity
import com.landeria.app.model.ActivityStopped
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MainApplication: Application(), Application.ActivityLifecycleCallbacks {
    init {
        // Runs at construction, before onCreate, so applicationContext() works from then on;
        // calling it earlier throws on the null instance.
        instance = this
    }

    var splash: SplashActivity? = null

    companion object {
        private const val WE_CHAT_ID = "YOUR_WECHAT_APP_ID"

        private var instance: MainApplication? = null

        fun applicationContext(): MainApplication {
            return instance!!
        }
    }

    var weChatApi: IWXAPI? = null

    override fun onCreate() {
        super.onCreate()
        // Registering itself routes every activity's lifecycle callbacks in this process to the
        // overrides below.
        registerActivityLifecycleCallbacks(this)
        registerWeChat()
    }

    private fun registerWeChat() {
        // weChatApi stays null until onCreate runs, so callers must handle null.
        weChatApi = WXAPIFactory.createWXAPI(this, WE_CHAT_ID)
        weChatApi?.registerApp(WE_CHAT_ID)
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        Log.d("callback", "onActivityCreated")
    }

    override fun onActivityPaused(activity: Activity?) {
        Log.d("callback", "onActivityPaused")
    }

    override fun onActivityResumed(activity: Activity?) {
        Log.d("callback", "onActivityResumed")
    }

    override fun onActivityDestroyed(activity: Activity?) {
        Log.d("callback", "onActivityDestroyed")
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        Log.d("callback", "onActivitySaveInstanceState")
    }

    override fun onActivityStopped(activity: Activity?) {
        Log.d("callback", "onActivityStopped")
        // Subscribers receive the stopped activity, which the signature allows to be null.
        KBus.post(ActivityStopped(activity))
    }

    override fun onActivityStarted(activity: Activity?) {
        Log.d("callback", "onActivityStarted")
    }
}
