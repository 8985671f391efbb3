/*
 * Holds the server's mutable workspace state and rebuilds it in changed, which configure,
 * updateRoots, registerAsEntry and file watcher events all end with. changed rescans ownership
 * from the roots, the registered entries and the loose open documents, analyzes one SemanticModel
 * per owning entry and stores snapshots per open document and owner. It then notifies the client
 * of membership, diagnostics and readiness. Requests read snapshots through snapshot, which
 * resolves a context token to an owning entry, and guard edits with requireMembershipReady and
 * requireWritableTargets.
 */
package ch.so.agi.gretl.lsp;

import static ch.so.agi.gretl.lsp.GretlProtocol.*;
import ch.so.agi.gretl.tooling.semantic.*;
import ch.so.agi.gretl.tooling.workspace.*;
import java.io.*;
import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.eclipse.lsp4j.*;

/** The server state: roots, open documents, ownership and snapshots. */
final class ServerWorkspace {
    /**
     * sent is the ownership generation last announced to the client; -1 means none yet, so the
     * first pass issues tokens.
     */
    ServerConfiguration configuration=ServerConfiguration.defaults();boolean includeTooling;UUID instance;long sent=-1;
    final SourceContexts sourceContexts=new SourceContexts(this);final DocumentStore documents=new DocumentStore();
    /**
     * tokens maps each entry to its current sync token, and confirmed keeps the tokens the client
     * has confirmed; issuing a fresh token therefore voids an earlier confirmation.
     */
    final Map<URI,String> tokens=new HashMap<>();final Set<String> confirmed=new HashSet<>();final Set<URI> registered=new HashSet<>();
    /**
     * loose holds open documents that no other entry owns, which are scanned as entries of their
     * own; published is the set of documents that received diagnostics on the last pass.
     */
    WorkspaceManager.Ownership ownership=new WorkspaceManager.Ownership(0,Map.of(),false);List<Path> roots=List.of();Set<URI> loose=Set.of(),published=Set.of();
    final GretlLanguageServer server;final LspHostSourceRepository disk=new LspHostSourceRepository();final WorkspaceManager manager;final HostFileWatcher watcher;
    /**
     * Keyed by [document] for the default snapshot and by [document, entry] for each owner.
     */
    final Map<List<URI>,AnalysisSnapshot> snapshots=new HashMap<>();
    ServerWorkspace(GretlLanguageServer s,ch.so.agi.gretl.tooling.catalog.OperationCatalog.Result c) throws IOException{server=s;
        // File watcher events are queued on the analysis executor, so rescans run in series with
        // requests.
        manager=new WorkspaceManager(documents,disk,c);watcher=new HostFileWatcher(u->s.notification(()->sourcesChanged(u)));}
    void configure(ServerConfiguration c){configuration=c;changed();}
    void sourcesChanged(Set<URI> u){changed();}
    void registerAsEntry(URI d){registered.add(d);changed();}
    /**
     * Removals apply before additions; any rejected addition throws before roots is replaced,
     * which discards the whole update.
     */
    void updateRoots(List<URI> a,List<URI> r) throws IOException{var n=new ArrayList<>(roots);r.forEach(u->n.remove(Path.of(u)));
        for(var u:a){Path p;if(!"file".equals(u.getScheme())||Files.isSymbolicLink(p=Path.of(u))||!Files.isDirectory(p))throw new IOException("WORKSPACE_ROOT_UNSAFE");
            if(!n.contains(p))n.add(p);}roots=n;changed();}
    /**
     * Absolute non-file URIs pass unchanged; relative or unparsable strings fail as DOCUMENT_URI.
     */
    URI document(String s){try{var u=new URI(s);if(u.isAbsolute())return "file".equals(u.getScheme())?DocumentStore.fileUri(Path.of(u)):u;}catch(Exception e){}
        throw bad("DOCUMENT_URI");}
    boolean knownMember(URI d){return !owners(d).isEmpty();}
    URI rootFor(URI d){
        // The first matching root is used; a non-file URI makes Path.of throw and yields null.
        try{var p=Path.of(d);return roots.stream().filter(p::startsWith).findFirst().map(DocumentStore::fileUri).orElse(null);}catch(RuntimeException e){return null;}}
    List<URI> owners(URI d){return ownership.owners().getOrDefault(d,List.of());}
    void changed(){var open=documents.openDocuments();
        for(;;){var x=new HashSet<>(registered);x.addAll(loose);ownership=manager.scan(roots.stream().map(DocumentStore::fileUri).toList(),configuration.excludedFolders(),x);
            // Iterates to a fixed point: an open document with no owners becomes loose and is
            // rescanned as its own entry, stays loose while only it owns itself, and leaves once
            // another entry claims it. For example, an unowned d gives loose {d} on pass one, and
            // pass two sees owners(d) = [d] and stops.
            var n=new HashSet<>(open.stream().filter(d->owners(d).stream().allMatch(e->e.equals(d)&&loose.contains(d))).toList());if(n.equals(loose))break;loose=n;}
        // The watcher is pointed at every owned document, and all snapshots are rebuilt from
        // scratch.
        watcher.capture(ownership.owners().keySet());var models=new TreeMap<URI,SemanticModel>();snapshots.clear();
        for(var d:open)for(var e:owners(d)){
            // One model is analyzed per entry and shared by every open document that entry owns,
            // while each snapshot gets a fresh id, so snapshot ids from earlier passes fail the
            // SNAPSHOT_STALE check.
            var n=new AnalysisSnapshot(UUID.randomUUID(),models.computeIfAbsent(e,x->{var c=manager.capture(x);instance=c.serverInstance();return SemanticModel.analyze(c);}),
                includeTooling?new AnalysisSnapshot.ContextSelection(sourceContexts.generation,new AnalysisSnapshot.Application(e,d),""+e):null);
            // Each owner in turn overwrites the [document] key, so the default snapshot belongs to
            // the last owner.
            snapshots.put(List.of(d,e),n);snapshots.put(List.of(d),n);}
        var cl=server.client;if(cl==null)return;var g=ownership.generation();
        // A new token is issued for every analyzed entry when the generation has moved, or for an
        // entry that has no token yet.
        if(includeTooling)models.forEach((e,m)->{if(g!=sent||!tokens.containsKey(e)){var t=""+UUID.randomUUID();tokens.put(e,t);
            cl.sourceMembershipChanged(new SourceMembershipChanged(VERSION,1,""+instance,Objects.toString(rootFor(e),null),""+e,""+g,t,ownership.complete(),
                m.capture().project().sources().versions().keySet().stream().map(u->new MemberInfo(""+u,owners(u).size())).toList()));}});sent=g;
        for(var d:open){var s=snapshot(d,null);var q=new LspQueryMapper(s);
            cl.publishDiagnostics(new PublishDiagnosticsParams(""+d,s.analysis().diagnostics().stream().filter(x->x.anchor().documentId().equals(d))
                .flatMap(x->q.range(x.anchor()).map(r->new Diagnostic(r,x.message(),DiagnosticSeverity.forValue(x.severity().ordinal()+1),"gretl",x.code())).stream()).toList()));
            cl.analysisReady(new AnalysisReady(context(s)));}
        // Documents closed since the last pass get an empty diagnostic list, which clears their
        // diagnostics in the client.
        for(var d:published)if(!open.contains(d))cl.publishDiagnostics(new PublishDiagnosticsParams(""+d,List.of()));published=open;}
    /**
     * The default snapshot supplies the capture used to resolve the context token, and the
     * resolved application id selects the keyed snapshot; a document that is not open fails as
     * DOCUMENT_NOT_OPEN.
     */
    AnalysisSnapshot snapshot(URI d,String t){var s=snapshots.get(List.of(d));if(s==null)throw bad("DOCUMENT_NOT_OPEN");
        return snapshots.get(List.of(d,sourceContexts.resolveForQuery(s.analysis().capture(),d,t).application().id()));}
    void requireMembershipReady(AnalysisSnapshot s){var c=s.analysis().capture();if(!c.ownership().complete())throw bad("MEMBERSHIP_INCOMPLETE");
        // With tooling on, the entry's current sync token must have been confirmed through
        // gretl/confirmSourceMembership.
        if(includeTooling&&!confirmed.contains(tokens.get(c.project().entry())))throw bad("MEMBERSHIP_UNCONFIRMED");}
    void requireWritableTargets(ch.so.agi.gretl.tooling.edit.PlannedEdit p){
        // rootFor returns null outside every root, and writable then answers false.
        for(var e:p.edits()){var d=e.range().documentId();if(!LspHostSourceRepository.writable(d,rootFor(d)))throw bad("EDIT_TARGET_READ_ONLY");}}
    static IllegalArgumentException bad(String c){return new IllegalArgumentException(c);}
    static String code(Throwable t){while((t instanceof CompletionException||t instanceof ExecutionException)&&t.getCause()!=null)t=t.getCause();
        var m=t.getMessage();return m!=null&&m.matches("(?s)[A-Z][A-Z0-9_]*(:.*)?")?m:t instanceof NullPointerException?"FIELD_REQUIRED":t instanceof IllegalArgumentException
        ?"INVALID_ARGUMENT":t instanceof CancellationException?"CANCELLED":t instanceof IOException?"IO_FAILURE":"INTERNAL_ERROR";}
    void close(){try{watcher.close();}catch(IOException e){}}
}
