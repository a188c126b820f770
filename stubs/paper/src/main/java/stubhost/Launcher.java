// Stand-in for starting a Paper server: runs the plug-in of plugin.yml on the stub server, driven by console lines.
package stubhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;

/** Console: {@code join <name>}, {@code quit <name>}, {@code stop}; any other line runs as a command of the console. */
public final class Launcher {
    private Launcher() {
    }

    /**
     * Starts the server with the plug-in's data folder {@code args[0]} (default {@code run/}).
     *
     * @param args optional data folder
     * @throws Exception when the console cannot be read
     */
    public static void main(final String[] args) throws Exception {
        final StubServer server = StubServer.start();
        server.echo(true);
        server.loadPlugin(new File(args.length > 0 ? args[0] : "run"));
        System.out.println("Started. Commands: join <name>, quit <name>, stop, or any server command.");
        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            try {
                if (line.startsWith("join ")) {
                    server.addPlayer(line.substring(5).trim());
                } else if (line.startsWith("quit ")) {
                    final Player player = server.getPlayerExact(line.substring(5).trim());
                    if (player == null) System.out.println("No such player online.");
                    else server.removePlayer(player);
                } else {
                    final String command = line.startsWith("/") ? line.substring(1) : line;
                    if (!server.callSync(() -> server.dispatchCommand(server.getConsoleSender(), command))) {
                        System.out.println("Unknown command. Type \"stop\" to stop.");
                    }
                }
            } catch (final RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.shutdown();
        System.out.println("Stopped.");
    }
}
