/*
 * Applies workspace-level LSP notifications through server.notification. Configuration settings
 * are turned into a Gson tree and decoded against the previous configuration. Watched-file events
 * become a set of document URIs for sourcesChanged. Workspace folder additions and removals are
 * passed to updateRoots.
 */
package ch.so.agi.gretl.lsp;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.services.WorkspaceService;

final class GretlWorkspaceService implements WorkspaceService {
    private final GretlLanguageServer server;
    GretlWorkspaceService(GretlLanguageServer server) { this.server = server; }
    @Override public void didChangeConfiguration(DidChangeConfigurationParams params) {
        server.notification(() -> {
            // The current configuration is read before configure replaces it and is given to
            // decode together with the new settings.
            ServerConfiguration previous=server.workspace().configuration;
            server.workspace().configure(ServerConfiguration.decode(new Gson().toJsonTree(params.getSettings()),previous));
        });
    }
    @Override public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        server.notification(() -> {
            // More than 512 events are rejected as a whole. Duplicate URIs collapse in the set, so
            // each document is reported once.
            if(params.getChanges().size()>512) throw new IllegalArgumentException("WATCHED_FILES_LIMIT");
            server.workspace().sourcesChanged(params.getChanges().stream().map(event->server.workspace().document(event.getUri())).collect(Collectors.toSet()));
        });
    }
    @Override public void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
        server.notification(() -> {
            // An IOException from updateRoots is reported as WORKSPACE_ROOT_UNSAFE instead of
            // propagating.
            try { server.workspace().updateRoots(params.getEvent().getAdded().stream().map(folder->URI.create(folder.getUri())).toList(),
                    params.getEvent().getRemoved().stream().map(folder->URI.create(folder.getUri())).toList());
            } catch (IOException invalid) { throw new IllegalArgumentException("WORKSPACE_ROOT_UNSAFE"); }
        });
    }
}
