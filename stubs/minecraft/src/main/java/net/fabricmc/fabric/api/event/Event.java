// Stand-in for Fabric API's Event: listeners in registration order, reached through invoker().
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The combiner turns the live listener list into one listener that calls them all. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(handlers);
    }

    public void register(T listener) {
        handlers.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
