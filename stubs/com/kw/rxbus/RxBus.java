package com.kw.rxbus;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Stands in for the RxBus class of the com.kw.rxbus library module, whose classes are not in the
 * tree (only its R class is) and which no registry serves. One process-wide bus on an RxJava 2
 * subject: post hands an event to every subscriber whose type it matches.
 */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    // Serialized, so posts from several threads reach subscribers one at a time.
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    private RxBus() {
    }

    public static RxBus getDefault() {
        return INSTANCE;
    }

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public static RxBus get() {
        return INSTANCE;
    }

    /** Delivers event to the current subscribers of its type; with none, it is dropped. */
    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * Receives, on scheduler, every event posted from now on that is an instance of type. An
     * exception thrown by onNext ends this subscription and goes to onError.
     */
    public <T> Disposable subscribe(Class<T> type, Scheduler scheduler, Consumer<T> onNext, Consumer<Throwable> onError) {
        return bus.ofType(type).observeOn(scheduler).subscribe(onNext, onError);
    }

    public void unregister(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
