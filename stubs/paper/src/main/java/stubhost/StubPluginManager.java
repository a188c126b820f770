// Stand-in for Paper's plugin manager: plug-ins by name and @EventHandler dispatch in priority order.
package stubhost;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loaded plug-ins and their event handlers. */
public final class StubPluginManager implements PluginManager {
    private static final Logger LOG = LoggerFactory.getLogger(StubPluginManager.class);
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    /** Adds a loaded plug-in. */
    synchronized void add(@NotNull final Plugin plugin) {
        if (plugins.putIfAbsent(plugin.getName(), plugin) != null) throw new IllegalStateException("Plugin already loaded: " + plugin.getName());
    }

    /** Loaded plug-ins. */
    synchronized List<Plugin> plugins() { return List.copyOf(plugins.values()); }

    @Override public void registerEvents(@NotNull final Listener listener, @NotNull final Plugin plugin) {
        // This is an IllegalStateException here, while Bukkit throws IllegalPluginAccessException
        // for this case.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        final Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        final List<Handler> found = new ArrayList<>();
        for (final Method method : methods) {
            final EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                LOG.error("{} attempted to register an invalid EventHandler method signature {}", plugin.getName(), method);
                continue;
            }
            method.setAccessible(true);
            found.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
        handlers.addAll(found);
    }

    @Override public void callEvent(@NotNull final Event event) {
        if (event.isAsynchronous() == Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + (event.isAsynchronous()
                ? " may only be triggered asynchronously." : " may only be triggered synchronously."));
        }
        // Any handler whose parameter type is a supertype of the event receives it. In Bukkit,
        // handlers are registered in the HandlerList of the class that declares getHandlerList, so
        // an event subclass with its own list does not reach handlers of its parent.
        final List<Handler> ordered = handlers.stream().filter(h -> h.type.isInstance(event))
            .sorted(Comparator.comparing(Handler::priority)).toList();
        for (final Handler h : ordered) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (final InvocationTargetException e) {
                LOG.error("Could not pass event {} to {}", event.getEventName(), h.plugin.getName(), e.getCause());
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override public void disablePlugin(@NotNull final Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            // No PluginDisableEvent is fired here, unlike on Bukkit, where disabling a plug-in
            // calls that event.
            if (plugin instanceof JavaPlugin java) java.setEnabled(false);
        } finally {
            handlers.removeIf(h -> h.plugin == plugin);
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }
}
