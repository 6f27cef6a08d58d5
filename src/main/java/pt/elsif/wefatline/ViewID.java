/*
 * Single process-wide source of int ids that start at 1 and increase by one on each call.
 * AtomicInteger keeps them distinct across threads.
 */
package pt.elsif.wefatline;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewID {
    private AtomicInteger seq = new AtomicInteger(0);

    private static ViewID INSTANCE = new ViewID();

    // Manages a generated Id
    public int getUniqueId() {
        return seq.incrementAndGet();
    }

    // returns the singleton
    public static ViewID getInstance(){
        return INSTANCE;
    }
}
