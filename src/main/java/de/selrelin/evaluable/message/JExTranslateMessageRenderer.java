package de.selrelin.evaluable.message;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MessageRenderer} backed by the JExTranslate i18n engine.
 *
 * <p>Evaluable does not bundle JExTranslate; this renderer is only usable when
 * the engine is present at runtime. The class is loaded reflectively to avoid
 * forcing a hard dependency on the JExTranslate jar.
 *
 * <p>One JExTranslate {@code R18nManager} is held per renderer instance.
 * If the engine is unavailable, {@link #tryCreate()} returns
 * {@link Optional#empty()}.
 */
public final class JExTranslateMessageRenderer implements MessageRenderer {

    private static final Logger LOG = LoggerFactory.getLogger(JExTranslateMessageRenderer.class);
    private static final String R18N_CLASS = "de.selrelin.jextranslate.R18nManager";

    private final Object r18n;
    private final Method msgMethod;
    private final Method withMethod;
    private final Method renderComponentMethod;

    private JExTranslateMessageRenderer(
        @NotNull final Object r18n,
        @NotNull final Method msg,
        @NotNull final Method with,
        @NotNull final Method renderComponent
    ) {
        this.r18n = r18n;
        this.msgMethod = msg;
        this.withMethod = with;
        this.renderComponentMethod = renderComponent;
    }

    /**
     * Probes the classpath for JExTranslate and returns a renderer if it
     * is fully available.
     *
     * @return the renderer when wiring succeeds, or empty when JExTranslate
     *     is missing, has no instance, or any reflection target fails to resolve
     */
    public static @NotNull Optional<JExTranslateMessageRenderer> tryCreate() {
        try {
            final Class<?> cls = Class.forName(R18N_CLASS);
            final Method instanceAccessor = cls.getMethod("getInstance");
            // Static accessor, so it is invoked with a null receiver.
            final Object instance = instanceAccessor.invoke(null);
            if (instance == null) {
                LOG.debug("JExTranslate present but R18nManager.getInstance() is null — skipping");
                return Optional.empty();
            }
            final Method msg   = cls.getMethod("msg", String.class);
            final Method with  = msg.getReturnType().getMethod("with", String.class, Object.class);
            final Method renderComponent = msg.getReturnType().getMethod("asComponent");
            return Optional.of(new JExTranslateMessageRenderer(instance, msg, with, renderComponent));
        } catch (final ClassNotFoundException e) {
            return Optional.empty();
        } catch (final ReflectiveOperationException e) {
            // Any other reflective failure, including a missing msg, with or asComponent method,
            // yields empty rather than throwing.
            LOG.warn("JExTranslate on classpath but reflection setup failed — falling back", e);
            return Optional.empty();
        }
    }

    /** {@inheritDoc} */
    @Override public @NotNull String id() { return "jextranslate"; }

    /** {@inheritDoc} */
    @Override
    public @NotNull Component render(
        @NotNull final MessageKey key,
        @NotNull final Map<String, Object> placeholders,
        @Nullable final CommandSender audience
    ) {
        try {
            // Each call starts a fresh builder from the shared manager, so renders do not share
            // placeholder state.
            Object builder = this.msgMethod.invoke(this.r18n, key.key());
            for (final var entry : placeholders.entrySet()) {
                // Each with call is assumed to return the builder for the next step. Placeholders
                // are applied in the map's iteration order.
                builder = this.withMethod.invoke(builder, entry.getKey(), entry.getValue());
            }
            // The cast assumes asComponent returns an Adventure Component. Any other type throws
            // ClassCastException, which is not caught here.
            return (Component) this.renderComponentMethod.invoke(builder);
        } catch (final ReflectiveOperationException e) {
            LOG.warn("JExTranslate render failed for key '{}'", key.key(), e);
            // Reflective failures never propagate. Key "greeting" renders as the text
            // "<error:greeting>".
            return Component.text("<error:" + key.key() + ">");
        }
    }
}
