// Stand-in for RxAnimator (com.github.florent37.rxanimator): a view property animation as an Observable that emits the view when it ends, then completes.
package com.github.florent37.rxanimator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposables

class RxAnimator private constructor(private val view: View, private val property: String, private val value: Float) : Observable<View>() {
    private var duration = 300L
    private var startDelay = 0L

    fun animationDuration(duration: Long) = apply { this.duration = duration }

    fun animationStartDelay(delay: Long) = apply { startDelay = delay }

    override fun subscribeActual(observer: Observer<in View>) {
        val animator = ObjectAnimator.ofFloat(view, property, value).setDuration(duration)
        animator.startDelay = startDelay
        val disposable = Disposables.fromAction { animator.cancel() }
        observer.onSubscribe(disposable)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (disposable.isDisposed) return
                observer.onNext(view)
                observer.onComplete()
            }
        })
        animator.start()
    }

    companion object {
        fun ofFloat(view: View, property: String, value: Float) = RxAnimator(view, property, value)
    }
}
