// Stand-in for the result bus library's ActivityResultBus (stubs/: the library is not served).
package com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Keeps posted activity results in a queue until a receiver takes them.
 */
public class ActivityResultBus {

    private static final ActivityResultBus INSTANCE = new ActivityResultBus();

    private final Queue<ActivityResultEvent> queue = new ArrayDeque<>();

    public static ActivityResultBus getInstance() {
        return INSTANCE;
    }

    /**
     * Only queues the event, while the library posts it on the main thread to the subscribers of
     * its Otto bus.
     */
    public synchronized void postQueue(ActivityResultEvent event) {
        queue.add(event);
    }

    /**
     * @return the oldest posted event, or null when none is waiting
     */
    public synchronized ActivityResultEvent poll() {
        return queue.poll();
    }
}
