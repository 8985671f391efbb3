/*
 * Builds a graph view of the semantic model for chosen sources. Parameter symbols form their own
 * node list, other symbols become nodes, and the model's edges between included symbols become
 * distinct edges with string ids. The status and the cleanup list come from the same model data,
 * and the diagnostics are passed through unchanged.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.language.PlanSemantics.EdgeKind;
import ch.so.agi.gretl.tooling.semantic.*;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.*;
import ch.so.agi.gretl.tooling.source.*;
import java.net.URI;
import java.util.*;

/** The task graph of a project's sources. */
public record JobGraph(Status status,List<Node> nodes,List<Edge> edges,List<Node> parameters,List<Node> cleanup,List<Diagnostic> diagnostics){
    public enum Status {COMPLETE,PARTIAL,CYCLIC}
    public record Node(String id,String kind,String label,SymbolId symbol,String operationId,SourceAnchor anchor){}
    public record Edge(String from,String to,EdgeKind kind){}
    public static JobGraph build(SemanticModel model,List<URI> requestedSources,boolean includeInnerInvocations){
        var in=new HashSet<SymbolId>();var ss=model.symbols().values();var ps=new ArrayList<Node>();
        // A null source list includes every symbol; otherwise only symbols whose name lies in one
        // of those documents are included.
        for(var s:ss) if(requestedSources==null||requestedSources.contains(s.name().documentId())){
            if(s.id().namespace()==Namespace.PARAMETER) ps.add(node(s));else in.add(s.id());}
        // Repeats passes over all edges, adding both ends of any edge that touches an included
        // symbol, until a pass adds nothing. The non-short-circuit | makes both add calls run.
        // With edges a→b and b→c and only a requested, one pass adds b and c in that edge order;
        // the reverse order needs two passes.
        for(var m=includeInnerInvocations;m;){m=false;
            for(var e:model.edges()) if(in.contains(e.producer())||in.contains(e.target())) m |= in.add(e.producer()) | in.add(e.target());}
        var ns=ss.stream().filter(s->in.contains(s.id())).map(JobGraph::node).toList();var ds=model.diagnostics();var c=model.capabilities();
        var es=model.edges().stream().filter(e->in.contains(e.producer())&&in.contains(e.target()))
                .map(e->new Edge(id(e.producer()),id(e.target()),e.kind())).distinct().toList();var k=ds.stream().map(Diagnostic::code).toList();
        // A DEPENDENCY_CYCLE diagnostic takes precedence. COMPLETE needs complete syntax, an
        // available catalog and no SOURCE_UNAVAILABLE diagnostic; anything else is PARTIAL.
        // cleanup holds the nodes that are the from side of a FINALIZED_BY edge.
        return new JobGraph(k.contains("DEPENDENCY_CYCLE")?Status.CYCLIC:c.syntaxComplete()&&c.catalogAvailable()&&!k.contains("SOURCE_UNAVAILABLE")?Status.COMPLETE
                : Status.PARTIAL,ns,es,ps.stream().toList(),
                ns.stream().filter(n->es.stream().anyMatch(e->e.kind()==EdgeKind.FINALIZED_BY&&e.from().equals(n.id()))).toList(),ds);
    }
    /**
     * Ids are the namespace, a colon and the qualified name; edges refer to nodes by these ids.
     */
    public static String id(SymbolId s){return s.namespace()+":"+s.qualifiedName();}
    /**
     * kind is the lower-cased namespace name. operationId is the task block's type text, null for
     * untyped blocks and other declarations.
     */
    private static Node node(Symbol s){var i=s.id();return new Node(id(i),i.namespace().name().toLowerCase(),i.qualifiedName(),i,
            s.declaration() instanceof JobSyntax.Task t&&t.type()!=null?t.type().text():null,s.name());}
}
