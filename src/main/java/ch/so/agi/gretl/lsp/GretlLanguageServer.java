/*
 * Implements the LSP lifecycle and the custom gretl requests on top of ServerWorkspace. Every
 * request is funneled through call, which runs it on one single-thread analysis executor and maps
 * exceptions to JSON-RPC errors; request additionally resolves the document's snapshot for a
 * context token and checks the expected snapshot id. initialize must come first, because it stores
 * the client capabilities that the flag helpers read and sets the workspace roots. Edit plans
 * created by gretl/edit are kept so that gretl/validateEdit can check them later.
 */
package ch.so.agi.gretl.lsp;

import static ch.so.agi.gretl.lsp.GretlProtocol.*;
import static ch.so.agi.gretl.lsp.ServerWorkspace.*;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.edit.*;
import ch.so.agi.gretl.tooling.graph.*;
import ch.so.agi.gretl.tooling.semantic.*;
import java.io.*;
import java.net.URI;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.*;
import org.eclipse.lsp4j.jsonrpc.services.*;
import org.eclipse.lsp4j.services.*;

/** The language server: lifecycle, client flags, analysis thread and gretl requests. */
public final class GretlLanguageServer implements LanguageServer {
    /**
     * plans keeps insertion order so that edit can evict the oldest plan once more than 64 are
     * held.
     */
    final OperationCatalog.Result catalog;final ServerWorkspace ws;final SequencedMap<String,PlannedEdit> plans=new LinkedHashMap<>();
    /**
     * One daemon platform thread runs every call and notification task in submission order, so
     * these tasks never run side by side.
     */
    final ExecutorService analysis=Executors.newSingleThreadExecutor(Thread.ofPlatform().name("gretl-analysis").daemon().factory());
    /**
     * exit resolves to the process exit code; down records that shutdown arrived before exit.
     */
    final CompletableFuture<Integer> exit=new CompletableFuture<>();volatile GretlLanguageClient client;volatile boolean down;ClientCapabilities caps;
    public GretlLanguageServer(OperationCatalog.Result c) throws IOException{catalog=c;ws=new ServerWorkspace(this,c);}
    public void connect(GretlLanguageClient c){client=c;}
    public CompletableFuture<Integer> exitSignal(){return exit;}
    public void close(){analysis.shutdownNow();ws.close();}
    ServerWorkspace workspace(){return ws;}
    /**
     * getContentFormat yields a list, which flag treats as true only when it contains markdown.
     */
    boolean markdown(){return flag(c->c.getTextDocument().getHover().getContentFormat());}
    boolean hierarchicalSymbols(){return flag(c->c.getTextDocument().getDocumentSymbol().getHierarchicalDocumentSymbolSupport());}
    boolean lineFoldingOnly(){return flag(c->c.getTextDocument().getFoldingRange().getLineFoldingOnly());}
    boolean codeActionLiterals(){return flag(c->c.getTextDocument().getCodeAction().getCodeActionLiteralSupport());}
    /**
     * Any non-null workspaceEdit capability object counts as support; missing capabilities throw
     * inside flag and read as false.
     */
    void ensureEdits(){if(!flag(c->c.getWorkspace().getWorkspaceEdit()))throw bad("EDITS_UNSUPPORTED");}
    /**
     * Errors are reported as a client log message carrying code(e) and are not rethrown; with no
     * connected client they are dropped.
     */
    void notification(Runnable r){analysis.execute(()->{try{r.run();}catch(Throwable e){if(client!=null)client.logMessage(new MessageParams(MessageType.Error,code(e)));}});}
    <T> CompletableFuture<T> query(String uri,BiFunction<AnalysisSnapshot,Cancellation,T> f){return request(VERSION,uri,null,null,f);}
    <T> CompletableFuture<T> physicalQuery(String uri,BiFunction<AnalysisSnapshot,Cancellation,T> f){return query(uri,f);}
    private <T> CompletableFuture<T> call(Function<Cancellation,T> f){var p=new CompletableFuture<T>();
        // The Cancellation handed to f throws CancellationException once p has been cancelled, so
        // work that polls it stops early.
        analysis.execute(()->{try{p.complete(f.apply(()->{if(p.isCancelled())throw new CancellationException();}));}catch(Throwable e){p.completeExceptionally(
        new ResponseErrorException(new ResponseError(e instanceof IllegalArgumentException||e instanceof NullPointerException?ResponseErrorCode.InvalidParams
        :e instanceof CancellationException?ResponseErrorCode.RequestCancelled:ResponseErrorCode.InternalError,code(e),null)));}});return p;}
    /**
     * x is the expected snapshot id and t the context token; a null x skips the staleness check,
     * and a non-null one must equal the string form of the snapshot id.
     */
    private <T> CompletableFuture<T> request(int v,String uri,String x,String t,BiFunction<AnalysisSnapshot,Cancellation,T> f){
        return call(c->{version(v);var s=ws.snapshot(ws.document(uri),t);if(x!=null&&!x.equals(""+s.id()))throw bad("SNAPSHOT_STALE");return f.apply(s,c);});}
    /**
     * Tooling requests accept includeToolingVersion 1 only; the returned URI is normalized by
     * ServerWorkspace.document.
     */
    private URI tooling(int v,int t,String uri){version(v);if(t!=1)throw bad("INCLUDE_TOOLING_VERSION_MISMATCH");return ws.document(uri);}
    boolean flag(Function<ClientCapabilities,Object> f){
        // Missing nested capabilities throw NullPointerException and a non-object initialization
        // option throws ClassCastException; both read as false. Boolean values pass through, lists
        // mean markdown support, and any other non-null value means the capability is present.
        try{var v=f.apply(caps);return v instanceof Boolean b?b:v instanceof List<?> l?l.contains("markdown"):v!=null;}catch(RuntimeException e){return false;}}
    public CompletableFuture<InitializeResult> initialize(InitializeParams p){
        // caps must be set before the flag call below and before any later request reads the
        // capability helpers.
        return call(c->{caps=p.getCapabilities();var w=p.getWorkspaceFolders();var u=p.getRootUri();
        // An absent initialization option, or an includeToolingVersion other than 1, leaves the
        // tooling features off.
        ws.includeTooling=flag(x->((com.google.gson.JsonObject)p.getInitializationOptions()).get("includeToolingVersion").getAsInt()==1);
        // Workspace folders take precedence over rootUri; with neither, the server starts with no
        // roots.
        try{ws.updateRoots(w!=null&&!w.isEmpty()?w.stream().map(x->URI.create(x.getUri())).toList():u!=null?List.of(URI.create(u)):List.of(),List.of());}
        catch(IOException e){throw bad("WORKSPACE_ROOT_UNSAFE");}
        // Parsing the capability JSON with lsp4j's own Gson fills its Either-typed fields;
        // textDocumentSync 2 means incremental sync.
        return new org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler(Map.of()).getGson().fromJson("""
{"capabilities":{"textDocumentSync":2,"completionProvider":{},"hoverProvider":true,"signatureHelpProvider":{"triggerCharacters":[","]},
"definitionProvider":true,"referencesProvider":true,"documentSymbolProvider":true,"documentLinkProvider":{},"foldingRangeProvider":true,
"renameProvider":{"prepareProvider":true},"codeActionProvider":{"codeActionKinds":["quickfix"]},
"workspace":{"workspaceFolders":{"supported":true,"changeNotifications":true}}}}""",InitializeResult.class);});}
    public CompletableFuture<Object> shutdown(){down=true;return CompletableFuture.completedFuture(null);}
    /**
     * The exit code is 0 only when shutdown preceded exit and 1 otherwise, as the LSP lifecycle
     * specifies.
     */
    public void exit(){exit.complete(down?0:1);}
    public TextDocumentService getTextDocumentService(){return new GretlTextDocumentService(this);}
    public WorkspaceService getWorkspaceService(){return new GretlWorkspaceService(this);}
    @JsonRequest("gretl/catalog") CompletableFuture<CatalogResponse> catalog(CatalogRequest r){
        return call(c->{version(r.protocolVersion());if(r.catalogSchemaVersion()!=1)throw bad("CATALOG_SCHEMA_MISMATCH");
        // instance stays null in the response until a workspace capture has run.
        return new CatalogResponse(VERSION,1,Objects.toString(ws.instance,null),catalog.state(),catalog.catalog().orElse(null),catalog.notices());});}
    @JsonRequest("gretl/sourceContexts") CompletableFuture<SourceContextsResponse> sourceContexts(SourceContextsRequest r){
        // registerAsEntry rescans through changed before the contexts are computed, so the
        // response already reflects the registration.
        return call(c->{var d=tooling(r.protocolVersion(),r.includeToolingVersion(),r.documentId());if(r.registerAsEntry())ws.registerAsEntry(d);return contexts(d);});}
    @JsonRequest("gretl/selectSourceContext") CompletableFuture<SourceContextsResponse> selectSourceContext(SelectSourceContextRequest r){
        return call(c->{var d=tooling(r.protocolVersion(),r.includeToolingVersion(),r.documentId());var t=r.contextToken();
        // Each guard compares a client-held string with current state: the owner generation first,
        // then the buffer incarnation, which is null when the document is not open.
        if(!(""+ws.ownership.generation()).equals(r.ownerGeneration()))throw bad("OWNER_GENERATION_STALE");
        // ws.snapshot(d,t) runs before the selection is stored, so an unknown token or a closed
        // document fails without changing anything; changed then rescans and republishes.
        if(!Objects.equals(r.incarnation(),incarnation(d)))throw bad("INCARNATION_STALE");ws.snapshot(d,t);ws.sourceContexts.select(d,t);ws.changed();return contexts(d);});}
    private String incarnation(URI d){return ws.documents.buffer(d).map(b->""+b.incarnation()).orElse(null);}
    /**
     * needsSelection is true when more than one context exists and none is selected; for example,
     * two owning entries with no stored choice give true and a null token.
     */
    private SourceContextsResponse contexts(URI d){var k=ws.snapshot(d,null).analysis().capture();var s=ws.sourceContexts.contextsFor(k,d);var o=k.ownership();
        var t=s.selectedToken();return new SourceContextsResponse(VERSION,1,""+k.serverInstance(),""+d,""+o.generation(),""+ws.sourceContexts.generation,incarnation(d),
        o.complete(),s.contexts().size()>1&&t==null,t,s.contexts());}
    @JsonRequest("gretl/confirmSourceMembership") CompletableFuture<ConfirmSourceMembershipResponse> confirmSourceMembership(ConfirmSourceMembershipRequest r){
        return call(c->{var d=tooling(r.protocolVersion(),r.includeToolingVersion(),r.documentId());var g=""+ws.ownership.generation();var n=new ArrayList<String>();
        // The sync token must equal the current token of at least one entry that owns the
        // document.
        if(!g.equals(r.ownerGeneration()))n.add("OWNER_GENERATION_STALE");if(ws.owners(d).stream().noneMatch(e->r.syncToken().equals(ws.tokens.get(e))))n.add("SYNC_TOKEN_STALE");
        // Every listed buffer must be open with the same version and SHA-256; a closed buffer also
        // counts as a mismatch.
        for(var b:r.buffers())if(ws.documents.buffer(ws.document(b.documentId())).filter(o->Objects.equals(b.version(),o.version())&&o.text().sha256().equals(b.sha256()))
            .isEmpty())n.add("BUFFER_MISMATCH:"+b.documentId());
        // Only a confirmation without notices records the token, and requireMembershipReady later
        // checks it against the entry's current token before edits.
        if(n.isEmpty())ws.confirmed.add(r.syncToken());return new ConfirmSourceMembershipResponse(VERSION,1,n.isEmpty(),g,n);});}
    @JsonRequest("gretl/graph") CompletableFuture<GraphResponse> graph(GraphRequest r){
        // A null requestedSources list is passed on as null rather than empty, and a target
        // preview is projected only when preview targets were sent.
        return request(r.protocolVersion(),r.documentId(),r.expectedSnapshotId(),r.contextToken(),(s,c)->{var m=s.analysis();var q=r.requestedSources();var t=r.previewTargets();
        var g=JobGraph.build(m,q==null?null:q.stream().map(ws::document).toList(),r.includeInnerInvocations());return new GraphResponse(context(s),new GraphPayload(
        g.status(),g.nodes(),g.edges(),g.parameters(),g.cleanup(),g.diagnostics(),t==null?null:TargetPreviewProjector.project(m,t),GraphFormProjector.project(m,g)));});}
    @JsonRequest("gretl/edit") CompletableFuture<EditResponse> edit(EditRequest r){
        // Checks run in this order: client edit support, complete and confirmed membership, then
        // planning with the request's Cancellation.
        return request(r.protocolVersion(),r.documentId(),r.expectedSnapshotId(),r.contextToken(),(s,c)->{ensureEdits();ws.requireMembershipReady(s);String id=null;
        var x=new SemanticEditPlanner().plan(s,r.intent().core(ws.document(r.documentId())),EditStyle.defaults(),c);var p=x.plan().orElse(null);var k=x.capability();
        // With requireOpenDocuments set, a single edit in a document the client has not opened
        // drops the whole plan and refuses it with EDIT_DOCUMENT_NOT_OPEN.
        if(p!=null&&r.requireOpenDocuments()&&p.edits().stream().anyMatch(e->!ws.documents.openDocuments().contains(e.range().documentId()))){
        // A plan is stored only after every target passes the writable check, under a random UUID
        // that the client later hands to gretl/validateEdit; the 65th stored plan evicts the
        // oldest, which then validates as PLAN_UNKNOWN.
        p=null;k=EditCapability.refused("EDIT_DOCUMENT_NOT_OPEN");}if(p!=null){ws.requireWritableTargets(p);plans.put(id=""+UUID.randomUUID(),p);
        if(plans.size()>64)plans.pollFirstEntry();}return new EditResponse(context(s),k,id,p==null?null:new LspQueryMapper(s).edit(p),List.of());});}
    @JsonRequest("gretl/validateEdit") CompletableFuture<ValidationResponse> validateEdit(ValidationRequest r){
        // Collects every problem instead of stopping at the first, so one response can report a
        // stale snapshot and several changed sources together.
        return call(c->{version(r.protocolVersion());var p=plans.get(r.planId());var x=r.expectedSnapshotId();var n=new ArrayList<String>();
        if(p==null)n.add("PLAN_UNKNOWN");else{if(x!=null&&!x.equals(""+p.snapshotId()))n.add("SNAPSHOT_STALE");p.baseHashes().forEach((d,h)->{
        // An open buffer takes precedence over disk; a file that is now missing or unreadable has
        // null text and counts as SOURCE_CHANGED.
        var t=ws.documents.buffer(d).map(b->b.text()).orElseGet(()->ws.disk.apply(d).text());if(t==null||!h.equals(t.sha256()))n.add("SOURCE_CHANGED:"+d);});}
        return new ValidationResponse(VERSION,n.isEmpty(),n);});}
    @JsonRequest("gretl/navigate") CompletableFuture<NavigationResponse> navigate(NavigationRequest r){
        return request(r.protocolVersion(),r.documentId(),r.expectedSnapshotId(),r.contextToken(),(s,c)->{var m=s.analysis();var d=ws.document(r.documentId());
        // An explicit element id takes precedence; otherwise offsetUtf16 is required, and a
        // missing offset fails as InvalidParams with the message NAVIGATION_TARGET through
        // requireNonNull.
        var ids=r.elementId()!=null?List.of(r.elementId())
        :m.symbolAt(d,Objects.requireNonNull(r.offsetUtf16(),"NAVIGATION_TARGET")).map(JobGraph::id).stream().toList();
        // ids holds at most one element; an id with no matching symbol fails with
        // NAVIGATION_ELEMENT_UNKNOWN, while an offset on no symbol yields empty ids and a null
        // location.
        var y=ids.isEmpty()?null:m.symbols().values().stream().filter(x->ids.getFirst().equals(JobGraph.id(x.id()))).findFirst()
        .orElseThrow(()->bad("NAVIGATION_ELEMENT_UNKNOWN"));return new NavigationResponse(context(s),y==null?null:new LspQueryMapper(s).location(y.name()).orElse(null),
        ids,ws.includeTooling?ws.sourceContexts.resolveForQuery(m.capture(),d,r.contextToken()).context():null);});}
}
