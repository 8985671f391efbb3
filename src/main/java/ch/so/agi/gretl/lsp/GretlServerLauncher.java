/*
 * Runs the language server over standard input and output. `main` accepts only the single argument
 * --stdio on a Java 25 runtime, then blocks on `launchStdio` and exits with the code it produces.
 * `launchStdio` connects the server to an lsp4j JSON-RPC launcher that has a bounded input
 * wrapper, the tooling Gson adapters and daemon transport threads. The exit code comes either from
 * the server's exit signal or is 1 when the listener ends or fails; the first to arrive wins, and
 * it triggers teardown of the listener, the threads and the server.
 */
package ch.so.agi.gretl.lsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.lsp4j.jsonrpc.Launcher;

public final class GretlServerLauncher {
    private GretlServerLauncher() {}

    public static void main(String[] args) {
        // Bad usage exits with code 2.
        if (args.length != 1 || !args[0].equals("--stdio")) {
            System.err.println("Usage: java -jar gretl-lsp-…-jar-with-dependencies.jar --stdio");
            System.exit(2);
        }
        // Only feature release 25 is accepted, so both 24 and 26 exit with code 2.
        if (Runtime.version().feature() != 25) {
            System.err.println("JAVA_25_REQUIRED");
            System.exit(2);
        }
        try {
            // Blocks until an exit code is chosen. A startup or transport failure is reported
            // through `ServerWorkspace.code` and exits with code 1.
            System.exit(launchStdio(System.in, System.out).get());
        } catch (Exception failed) {
            System.err.println("LSP_START_OR_TRANSPORT_FAILED: "
                    + ServerWorkspace.code(failed));
            System.exit(1);
        }
    }

    /** Starts the server on the given streams; the future completes with the process exit code. */
    public static CompletableFuture<Integer> launchStdio(
            InputStream input, OutputStream output) throws IOException {
        GretlLanguageServer server = new GretlLanguageServer(BundledCatalog.load());
        // Daemon threads do not keep the JVM alive after the exit code is chosen.
        ExecutorService transport = Executors.newCachedThreadPool(r -> {
            var thread = new Thread(r, "gretl-lsp-transport");
            thread.setDaemon(true);
            return thread;
        });
        var launcher = new Launcher.Builder<GretlLanguageClient>()
                .setLocalService(server)
                .setRemoteInterface(GretlLanguageClient.class)
                .setInput(new BoundedRpcInput(input))
                .setOutput(output)
                .setExecutorService(transport)
                .configureGson(builder -> builder
                        .registerTypeAdapterFactory(new ToolingEnumAdapter())
                        .registerTypeAdapterFactory(new ToolingWireAdapter()))
                .create();
        // The client proxy is connected before listening starts, so the server can reach the
        // client before any message is dispatched.
        server.connect(launcher.getRemoteProxy());

        Future<Void> closed = launcher.startListening();
        var exitCode = new CompletableFuture<Integer>();
        // `complete` ignores later calls, so if the exit signal arrives first its code wins over
        // the monitor's 1.
        server.exitSignal().whenComplete((code, ignored) -> exitCode.complete(code));
        var eofMonitor = new Thread(() -> {
            try {
                // Returns when the input ends or the listener stops, which yields 1 unless a code
                // was already set.
                closed.get();
                exitCode.complete(1);
            } catch (CancellationException ignored) {
                // listener cancelled during shutdown; exit code already set
            } catch (Exception ignored) {
                exitCode.complete(1);
            }
        }, "gretl-lsp-eof");
        eofMonitor.setDaemon(true);
        eofMonitor.start();
        exitCode.whenComplete((code, ignored) -> {
            // Cancelling the listener makes the monitor's `get` throw `CancellationException`,
            // which it ignores.
            closed.cancel(true);
            transport.shutdownNow();
            server.close();
        });
        return exitCode;
    }

}
