package com.landarix.mprinter.utils

import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap

/**
 * Event bus over RxJava: events are delivered by type; a subscription made through
 * [toObservable] or [toObservableSticky] ends when its owner is destroyed.
 */
class RxBus private constructor() {

    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    /** The last sticky event of each type, replayed to new sticky subscribers. */
    private val stickyEvents = ConcurrentHashMap<Class<*>, Any>()

    fun post(event: Any) {
        bus.onNext(event)
    }

    /**
     * Kept as the last event of its type for later [toObservableSticky] subscribers, and posted.
     */
    fun postSticky(event: Any) {
        stickyEvents[event.javaClass] = event
        post(event)
    }

    fun <T> toObservable(owner: LifecycleOwner, eventType: Class<T>): Observable<T> {
        return bus.ofType(eventType).takeUntil(destroyOf(owner))
    }

    /**
     * Like [toObservable], but first delivers the stored sticky event of this type, if any.
     */
    fun <T> toObservableSticky(owner: LifecycleOwner, eventType: Class<T>): Observable<T> {
        val observable = bus.ofType(eventType)
        val event = stickyEvents[eventType]
        val source = if (event != null) observable.startWith(eventType.cast(event)) else observable
        return source.takeUntil(destroyOf(owner))
    }

    fun <T> removeStickyEvent(eventType: Class<T>): T? {
        return eventType.cast(stickyEvents.remove(eventType))
    }

    /**
     * Emits once when [owner] reaches ON_DESTROY (at once if it already has).
     */
    private fun destroyOf(owner: LifecycleOwner): Observable<Lifecycle.Event> {
        return Observable.create<Lifecycle.Event> { emitter ->
            val lifecycle = owner.lifecycle
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                emitter.onNext(Lifecycle.Event.ON_DESTROY)
                return@create
            }
            val observer = object : GenericLifecycleObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        lifecycle.removeObserver(this)
                        emitter.onNext(event)
                    }
                }
            }
            lifecycle.addObserver(observer)
            emitter.setCancellable { lifecycle.removeObserver(observer) }
        }
    }

    companion object {
        private val INSTANCE by lazy { RxBus() }

        @JvmStatic
        fun getInstance(): RxBus = INSTANCE
    }
}
