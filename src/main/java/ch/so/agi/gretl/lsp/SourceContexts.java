/*
 * Lists one source context for each entry that owns a document, remembers the context a client
 * selected, and resolves a context token into the Application that picks the snapshot. generation
 * counts the selections and is reported to clients.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.lsp.GretlProtocol.*;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot.*;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager.*;
import java.net.URI;
import java.util.*;
import static ch.so.agi.gretl.tooling.semantic.SemanticModel.*;

/** A document's contexts, one per owning entry, and the selected one. */
final class SourceContexts {
    record ContextSet(List<SourceContextInfo> contexts,String selectedToken){}
    record Resolution(Application application,SourceContextInfo context){}
    final ServerWorkspace ws;final Map<URI,String> selected=new HashMap<>();long generation;SourceContexts(ServerWorkspace ws){this.ws=ws;}
    ContextSet contextsFor(WorkspaceCapture w,URI d){var l=w.ownership().owners().getOrDefault(d,List.of()).stream().map(e->{var f=""+resolve(e,".");
        return new SourceContextInfo(""+e,f,""+e,Objects.toString(ws.rootFor(e),null),f,
                e.equals(d)?"ENTRY":d.equals(resolve(e,"settings.gretl"))?"SETTINGS":parsed(d)?"INCLUDE":"RESOURCE");}).toList();
        // A stored selection counts only while its token is still offered; otherwise a single
        // context is selected implicitly, and several leave the selection null.
        var s=selected.get(d);return new ContextSet(l,l.stream().anyMatch(c->c.contextToken().equals(s))?s:l.size()==1?l.getFirst().contextToken():null);}
    Resolution resolveForQuery(WorkspaceCapture w,URI d,String k){
        // Token precedence is the explicit k, then the selection, then the first context; an
        // explicit unknown token fails with CONTEXT_UNKNOWN, and with no contexts the document
        // resolves to itself.
        var s=contextsFor(w,d);var l=s.contexts();var t=k!=null?k:s.selectedToken()!=null?s.selectedToken():l.isEmpty()?null:l.getFirst().contextToken();
        var c=t==null?null:l.stream().filter(x->x.contextToken().equals(t)).findFirst().orElseThrow(()->new IllegalArgumentException("CONTEXT_UNKNOWN"));
        return new Resolution(new Application(c==null?d:URI.create(t),d),c);}
    void select(URI d,String k){selected.put(d,k);generation++;}
}
