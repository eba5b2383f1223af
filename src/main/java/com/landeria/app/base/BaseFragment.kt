/*
 * Base fragment whose onCreateView builds the root view with setupUI, records the host activity
 * and calls the viewDidLoad then viewWillAppear hooks for subclasses to override.
 */
package com.landeria.app.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velvinex.app.base.BaseActivity
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.UI
import org.jetbrains.anko.relativeLayout

open class BaseFragment: Fragment() {

    lateinit var contentScrollView: NestedScrollView

    var parentActivity: BaseActivity? = null
    var disposeBag = CompositeDisposable()

    var initialized = false
    var viewLoaded: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // While initialized is false, every call takes this branch and builds a new view.
        if (!initialized) {
            super.onCreate(savedInstanceState)
            val view = setupUI()
            // A unique id lets Android save and restore the view's state.
            view.id = View.generateViewId()
            // This is null when the host activity is not a BaseActivity.
            parentActivity = activity as? BaseActivity
            viewDidLoad(savedInstanceState)
            viewLoaded = view
            viewWillAppear()
            return view
        }

        // Hands back the cached view instead of building it again.
        if (viewLoaded != null) {
            viewWillAppear()
            return viewLoaded as View
        }

        // With no cached view, this returns Fragment.view, which may be null.
        viewWillAppear()
        return view

    }

    /**
     * The default is an empty RelativeLayout built with Anko.
     */
    open fun setupUI(): View {
        return context!!.UI { }.apply {
            relativeLayout {

            }
        }.view
    }

    open fun viewDidLoad(savedInstanceState: Bundle?) {

    }

    open fun viewWillAppear() {

    }

}
