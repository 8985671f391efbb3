package ch.so.agi.gretl.tooling.semantic;

/** Throws CancellationException once the request is cancelled. */
@FunctionalInterface
public interface Cancellation {
    void check();
}
