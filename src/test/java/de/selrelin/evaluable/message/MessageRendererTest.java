/*
 * Tests the JExTranslate-backed message renderer. A one-key translation table is loaded into
 * R18nManager once for the whole class. A rendered message is checked as the plain text a stub
 * player receives, and a rendering failure yields an error text naming the key.
 */
package de.selrelin.evaluable.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import de.selrelin.jextranslate.R18nManager;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubhost.StubPlayer;
import stubhost.StubServer;

class MessageRendererTest {
    /**
     * The bold tags are markup and are dropped in plain text; {name} and {count} are filled from
     * the placeholder map.
     */
    private static final Map<String, String> TEXTS = Map.of("greeting", "Hello <b>{name}</b>, {count} left");
    private static StubServer server;

    @BeforeAll
    static void start() {
        server = StubServer.start();
        R18nManager.initialize(TEXTS);
    }

    @AfterAll
    static void stop() {
        R18nManager.shutdown();
        server.shutdown();
    }

    @Test
    void e3RendersAKeyWithPlaceholders() {
        final StubPlayer ann = server.addPlayer("Ann");
        final MessageRenderer renderer = JExTranslateMessageRenderer.tryCreate().orElseThrow();
        ann.sendMessage(renderer.render(new MessageKey("greeting"), Map.of("name", ann.getName(), "count", 3), ann));
        // The tags are gone and the integer 3 appears as "3".
        assertEquals(List.of("Hello Ann, 3 left"), ann.messages());
    }

    @Test
    void failedRenderGivesTheErrorText() {
        // Its toString throws, so filling {name} fails and the renderer must fall back to the
        // error text; the receiver is null here.
        final Object broken = new Object() {
            @Override public String toString() {
                throw new IllegalStateException("no text");
            }
        };
        final MessageRenderer renderer = JExTranslateMessageRenderer.tryCreate().orElseThrow();
        assertEquals("<error:greeting>", PlainTextComponentSerializer.plainText()
            .serialize(renderer.render(new MessageKey("greeting"), Map.of("name", broken), null)));
    }

    @Test
    void noInstanceMeansNoRenderer() {
        // The manager is static and shared across the class, so the finally block restores it for
        // the other tests.
        R18nManager.shutdown();
        try {
            assertTrue(JExTranslateMessageRenderer.tryCreate().isEmpty());
        } finally {
            R18nManager.initialize(TEXTS);
        }
    }
}
