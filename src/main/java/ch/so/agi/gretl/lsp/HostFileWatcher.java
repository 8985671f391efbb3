/*
 * Watches the parent directories of captured file: sources on a daemon thread and reports the
 * affected URIs to a callback. capture registers directories and records known URIs under the
 * object lock. The thread blocks on the WatchService and gathers one key's events under the same
 * lock, then calls the callback outside it. close shuts the service, which ends the loop, and
 * clears all state.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.workspace.DocumentStore;

import java.io.IOException;
import java.net.URI;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class HostFileWatcher implements AutoCloseable {
    /**
     * directories maps each watch key to the directory it watches; registered holds the same
     * directories for the duplicate and limit checks.
     */
    private final WatchService watcher; private final Map<WatchKey,Path> directories=new HashMap<>();
    private final Set<Path> registered=new HashSet<>();
    private final Set<URI> known=new HashSet<>();
    private final Consumer<Set<URI>> changed;
    private final Thread thread;

    HostFileWatcher(Consumer<Set<URI>> changed) throws IOException {
        this.changed = changed; this.watcher=FileSystems.getDefault().newWatchService();
        this.thread=new Thread(this::run,"gretl-file-watcher"); thread.setDaemon(true); thread.start();
    }

    synchronized void capture(Collection<URI> sources) {
        for(URI id:sources) {
            if(!"file".equals(id.getScheme())) continue;
            // At most 4096 URIs are remembered. Past that, a URI is not recorded, but its
            // directory can still be registered.
            if(known.size()<4096)known.add(id);
            Path directory=Path.of(id).getParent();
            // Files with no parent are skipped, and no more than 256 directories are ever
            // registered.
            if(directory==null||registered.contains(directory)||registered.size()>=256)continue;
            try {
                if(Files.isSymbolicLink(directory)) continue;
                WatchKey key=directory.register(watcher,StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY,StandardWatchEventKinds.ENTRY_DELETE);
                directories.put(key,directory);registered.add(directory);
            } catch(IOException | ClosedWatchServiceException ignored) {}
        }
    }

    private void run() {
        try { while(!Thread.currentThread().isInterrupted()) { WatchKey key=watcher.take(); LinkedHashSet<URI> updates=new LinkedHashSet<>();
            synchronized(this){
                Path directory=directories.get(key);
                for(WatchEvent<?> event:key.pollEvents()) {
                    // events were lost, so every known source may have changed
                    if(event.kind()==StandardWatchEventKinds.OVERFLOW) {
                        updates.addAll(known); continue;
                    }
                    if(directory!=null&&event.context() instanceof Path path) {
                        URI id=DocumentStore.fileUri(directory.resolve(path));
                        String name=path.getFileName().toString();
                        // A file named job.groovy or settings.gretl is reported even if it was
                        // never captured; other names only if already known.
                        if(known.contains(id)||name.equals("job.groovy")||name.equals("settings.gretl")) updates.add(id);
                    }
                }
                // An invalid key is removed from both collections, so a later capture can register
                // that directory again.
                if(!key.reset()){Path old=directories.remove(key);if(old!=null)registered.remove(old);}
            }
            // The callback runs outside the lock, so it may call capture without blocking this
            // thread.
            if(!updates.isEmpty())changed.accept(Set.copyOf(updates));
        }} catch(InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        catch(ClosedWatchServiceException ignored) {}
    }

    /**
     * Closing the service makes a blocked take throw ClosedWatchServiceException, which ends the
     * loop.
     */
    @Override public void close() throws IOException { watcher.close(); thread.interrupt(); synchronized(this){directories.clear();registered.clear();known.clear();} }
}
