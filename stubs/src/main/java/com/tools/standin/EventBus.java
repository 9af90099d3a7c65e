// Stand-in for the Paper server (not the real server): hands events to the registered listeners.
package com.tools.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Calls every {@link EventHandler} method whose parameter type takes the event, on the caller's thread. */
final class EventBus implements PluginManager {

    private record Handler(Listener listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    void call(Object event) {
        // Handlers run in registration order, ignoring the priority and ignoreCancelled of
        // EventHandler, unlike Bukkit, which orders them by priority.
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                Logger.getLogger("Server").log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
