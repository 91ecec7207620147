/*
 * Checks that RxBus hands a posted event only to subscribers of its class, on the main looper even
 * when it is posted from another thread, and stops after unregister. The test subscribes through
 * getInstance and posts through getDefault, so it passes only if both give the same bus.
 */
package com.kw.rxbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import event.MessageEvent;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxBusTest {

    @Test
    public void postedEventReachesSubscribersOfItsTypeOnTheMainLooper() throws InterruptedException {
        List<MessageEvent> events = new ArrayList<>();
        List<Looper> loopers = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        // Subscribed the way Activity_base subscribes; the other subscriber takes another type.
        Disposable eventSubscription = RxBus.getInstance().subscribe(MessageEvent.class, AndroidSchedulers.mainThread(), event -> {
            events.add(event);
            loopers.add(Looper.myLooper());
        }, error -> {
            // Any error reaching this subscriber fails the test.
            throw new AssertionError(error);
        });
        Disposable stringSubscription = RxBus.getInstance().subscribe(String.class, AndroidSchedulers.mainThread(), strings::add, error -> {
        });

        MessageEvent posted = new MessageEvent(7, "1/3");
        // Posting from a worker thread shows that the mainThread scheduler moves delivery; join
        // makes sure the post has happened before the looper is idled.
        Thread worker = new Thread(() -> RxBus.getDefault().post(posted));
        worker.start();
        worker.join();
        // Delivery was queued on the main looper and runs only here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events.size());
        assertSame(posted, events.get(0));
        assertSame(Looper.getMainLooper(), loopers.get(0));
        // The String subscriber gets nothing, since a MessageEvent is not of its type.
        assertTrue(strings.isEmpty());

        // After unregister (Activity_base.destroy) nothing more arrives.
        RxBus.getInstance().unregister(eventSubscription);
        RxBus.getInstance().unregister(stringSubscription);
        // A post after both unregisters must leave the count at 1.
        RxBus.getDefault().post(new MessageEvent(8, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }
}
