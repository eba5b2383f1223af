// Stand-in for KBus (cafe.adriel.kbus): an in-process event bus; subscribers get the events of their type on the main thread.
package cafe.adriel.kbus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object KBus {
    val publishSubject: Subject<Any> = PublishSubject.create<Any>().toSerialized()
    val disposables: MutableMap<Any, CompositeDisposable> = mutableMapOf()

    inline fun <reified T : Any> subscribe(owner: Any, noinline onEvent: (T) -> Unit) {
        val subscription = publishSubject.ofType(T::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe { onEvent(it) }
        disposables.getOrPut(owner) { CompositeDisposable() }.add(subscription)
    }

    fun post(event: Any) = publishSubject.onNext(event)

    fun unsubscribe(owner: Any) {
        disposables.remove(owner)?.dispose()
    }
}
