// Stand-in for Fabric API's Event: registered callbacks behind one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(handlers);
    }

    public void register(T handler) {
        // A null handler is accepted here, while Fabric rejects it when it is registered.
        handlers.add(handler);
    }

    public T invoker() {
        return invoker;
    }
}
