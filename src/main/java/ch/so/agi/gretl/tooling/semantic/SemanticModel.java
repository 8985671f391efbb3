/*
 * Builds the analysis of one workspace capture and answers editor queries from it. analyze starts
 * a model with empty mutable collections and calls link, which parses each readable .groovy or
 * .gretl source, checks includes and resources, registers task and parameter declarations, then
 * checks every task's fields and references, collecting references, dependency edges and
 * diagnostics, and finally flags dependency cycles. link returns a second model holding read-only
 * copies or views; the query methods look symbols up by namespace and name and read the operation
 * catalog held in the capture.
 */
package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.language.PlanSemantics.EdgeKind;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog.Operation;
import ch.so.agi.gretl.tooling.edit.EditableValue.*;
import ch.so.agi.gretl.tooling.semantic.JobSyntax.*;
import ch.so.agi.gretl.tooling.source.*;
import ch.so.agi.gretl.tooling.workspace.*;
import java.net.URI;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;

/** The analysis of one capture: documents, symbols, references, edges, diagnostics. */
public record SemanticModel(WorkspaceManager.WorkspaceCapture capture,Capabilities capabilities,List<Diagnostic> diagnostics,
        Map<URI,Document> documents,Map<SymbolId,Symbol> symbols,List<Reference> references,List<Edge> edges){
    public enum Namespace {TASK,ACTION,PARAMETER}
    public record SymbolId(Namespace namespace,String qualifiedName){}
    /**
     * syntaxComplete means no parse errors, catalogAvailable needs a LOADED catalog state with a
     * catalog present, and ownersComplete copies the capture's ownership flag.
     */
    public record Capabilities(boolean syntaxComplete,boolean catalogAvailable,boolean ownersComplete){}
    public enum Severity {ERROR,WARNING}
    public record Diagnostic(String code,Severity severity,String message,SourceAnchor anchor){}
    public record Symbol(SymbolId id,Statement declaration,SourceAnchor name){}
    public record Reference(SymbolId symbol,SourceAnchor anchor){}
    public record Edge(SymbolId producer,SymbolId target,EdgeKind kind,SourceAnchor anchor){}

    /**
     * String.valueOf turns the null path of an opaque URI into "null", which never matches;
     * file:/ws/job.groovy is parsed, file:/ws/t.sql is not.
     */
    public static boolean parsed(URI id){return String.valueOf(id.getPath()).matches("(?s).*\\.(groovy|gretl)");}
    public static URI resolve(URI entry,String path){
        // File URIs resolve beside the entry on the file system, so entry file:/ws/a/job.groovy
        // with "../common.gretl" gives file:/ws/common.gretl; other schemes use URI resolution.
        // Bad paths throw.
        return "file".equals(entry.getScheme())?DocumentStore.fileUri(Path.of(entry).resolveSibling(path)):entry.resolve(path).normalize();
    }
    public static SemanticModel analyze(WorkspaceManager.WorkspaceCapture capture){
        return new SemanticModel(capture,null,new ArrayList<>(),new LinkedHashMap<>(),new LinkedHashMap<>(),new ArrayList<>(),new ArrayList<>()).link();
    }
    private SemanticModel link(){
        var res=capture.catalog().result();boolean cat=res.catalog().isPresent();var vs=capture.project().sources().versions();
        // Sources without text or with other extensions are skipped, and parse errors are the
        // first diagnostics added, so the isEmpty check below counts only syntax errors.
        vs.forEach((id,v)->{if(v.text()!=null&&parsed(id)) diagnostics.addAll(documents.computeIfAbsent(id,k->JobSyntax.parse(k,v.text().text())).errors());});
        boolean syntax=diagnostics.isEmpty();
        for(var d:documents.values()) for(var l:List.of(d.includes(),d.resources())) for(var n:l){
            // A path that fails to resolve leaves v null and is reported like a source missing
            // from the capture; a present but unreadable source adds its unavailableCode to the
            // message.
            SourceView v=null;try{v=vs.get(resolve(capture.project().entry(),n.text()));}catch(RuntimeException x){}
            if(v==null||v.text()==null) error("SOURCE_UNAVAILABLE","Source "+n.text()+" cannot be read"+(v==null?"":": "+v.unavailableCode()),n.anchor());
        }
        for(var d:documents.values()) for(var s:d.statements()) if(s instanceof Task||s instanceof Parameter){
            var n=s instanceof Task t?t.name():((Parameter) s).name();
            // A task without a type is an ACTION and one with a type a TASK; parameters have their
            // own namespace, so a parameter and a task may share a name.
            var id=new SymbolId(s instanceof Task t?t.type()==null?Namespace.ACTION:Namespace.TASK:Namespace.PARAMETER,n.text());
            // task() searches both TASK and ACTION, so a typed and an untyped task with one name
            // clash too; the first declaration in document order keeps the symbol, later ones only
            // get an error.
            if((s instanceof Task?task(n.text()):parameter(n.text())).isPresent()) error("DUPLICATE_SYMBOL","Duplicate declaration of "+n.text(),n.anchor());
            else symbols.put(id,new Symbol(id,s,n.anchor()));
        }
        for(var d:documents.values()){
            d.all(Task.class).forEach(t->check(t,cat));
            d.all(Parameter.class).forEach(p->p.options().values().forEach(v->v.refs().forEach(r->use(r,null))));
            d.all(Defaults.class).forEach(x->x.targets().forEach(n->ref(n,true)));
        }
        var plan=planEdges();
        // planEdges maps edges one to one and in order, so index i also picks the source edge for
        // the anchor; only DEPENDS_ON edges for which reaches(target, producer) holds are
        // reported.
        for(int i=0;i<plan.size();i++) if(plan.get(i) instanceof PlanSemantics.Edge(var p,var g,var k)&&k==EdgeKind.DEPENDS_ON&&PlanSemantics.reaches(g,p,plan))
            error("DEPENDENCY_CYCLE","Dependency cycle through "+p+" and "+g,edges.get(i).anchor());
        return new SemanticModel(capture,new Capabilities(syntax,"LOADED".equals(res.state())&&cat,capture.ownership().complete()),
                List.copyOf(diagnostics),Collections.unmodifiableMap(documents),Collections.unmodifiableMap(symbols),List.copyOf(references),List.copyOf(edges));
    }
    private void check(Task t,boolean catalog){
        // self stays null for a duplicate declaration, whose references are still recorded but add
        // no edges. op is empty for an untyped task, without a catalog, or for an unknown type.
        var self=task(t.name().text()).filter(s->s.declaration()==t).map(Symbol::id).orElse(null);var op=operation(t.type());
        if(t.type()!=null&&catalog&&op.isEmpty()) error("UNKNOWN_OPERATION","Unknown operation "+t.type().text(),t.type().anchor());
        for(var f:t.fields()){var k=f.name().text();
            // Names in PlanSemantics.OPTIONS are always accepted; otherwise every field of an
            // action is flagged, but a typed task's only when its operation is known and lacks it,
            // so unknown operations give no field warnings.
            if(!PlanSemantics.OPTIONS.containsKey(k)&&(t.type()==null||op.filter(o->o.fields().stream().noneMatch(x->x.name().equals(k))).isPresent()))
                diagnostics.add(new Diagnostic("UNKNOWN_FIELD",Severity.WARNING,"Unknown field "+k,f.name().anchor()));
            for(var r:f.value().refs()) use(r,self);
        }
        for(var x:op.map(Operation::fields).orElse(List.of())) if(x.required()&&t.fields().stream().noneMatch(f->f.name().text().equals(x.name())))
            error("MISSING_FIELD","Missing required field "+x.name(),t.name().anchor());
        // Each name in an edge clause is referenced as a task, and the edge runs from the named
        // task to this one with the clause's kind.
        for(var e:t.edges()) for(var n:e.names()) ref(n,true).filter(s->self!=null).ifPresent(s->edges.add(new Edge(s.id(),self,e.kind(),n.anchor())));
    }
    private void error(String c,String m,SourceAnchor a){diagnostics.add(new Diagnostic(c,Severity.ERROR,m,a));}

    private Optional<Symbol> ref(Name n,boolean t){
        var s=t?task(n.text()):parameter(n.text());
        s.ifPresentOrElse(x->references.add(new Reference(x.id(),n.anchor())),()->error("UNRESOLVED_REFERENCE","Unknown "+(t?"task ":"parameter ")+n.text(),n.anchor()));
        return s;
    }
    private void use(Ref r,SymbolId holder){
        var n=r.name();if(r.value() instanceof ParameterRef) ref(n,false);
        // A result-field reference resolves the task and, given a holder, makes the holder depend
        // on it. The field is an error on any ACTION, or when a known operation lists no such
        // output; without the catalog it is accepted.
        if(r.value() instanceof ResultFieldRef f) ref(n,true).ifPresent(s->{
            if(holder!=null) edges.add(new Edge(s.id(),holder,EdgeKind.DEPENDS_ON,n.anchor()));
            if(s.id().namespace()==Namespace.ACTION||operation(s.id()).filter(o->o.outputs().stream().noneMatch(x->x.name().equals(f.field()))).isPresent())
                error("UNKNOWN_RESULT_FIELD","Task "+n.text()+" has no result "+f.field(),r.field().anchor());
        });
    }
    public Optional<SymbolId> symbolAt(URI document,int offset){
        // Declaration names are tried before references; SourceAnchor.contains includes the end,
        // so an offset just after a name still finds it.
        return Stream.concat(symbols.values().stream().map(s->new Reference(s.id(),s.name())),references.stream())
                .filter(r->r.anchor().documentId().equals(document)&&r.anchor().contains(offset)).map(Reference::symbol).findFirst();
    }
    public Optional<Symbol> task(String name){return get(Namespace.TASK,name).or(()->get(Namespace.ACTION,name));}
    public Optional<Symbol> parameter(String name){return get(Namespace.PARAMETER,name);}
    private Optional<Symbol> get(Namespace k,String n){return Optional.ofNullable(symbols.get(new SymbolId(k,n)));}
    public Optional<Operation> operation(SymbolId task){return Optional.ofNullable(symbols.get(task)).flatMap(s->s.declaration() instanceof Task t?operation(t.type()):Optional.empty());}
    public Optional<Operation> operation(Name type){return Optional.ofNullable(type).flatMap(y->capture.catalog().result().catalog().flatMap(c->c.operation(y.text())));}
    public List<PlanSemantics.Edge> planEdges(){return edges.stream().map(e->new PlanSemantics.Edge(e.producer().qualifiedName(),e.target().qualifiedName(),e.kind())).toList();}
    public List<Name> defaults(){return documents.values().stream().flatMap(d->d.all(Defaults.class)).flatMap(x->x.targets().stream()).toList();}
    public Optional<Task> taskBlock(URI document,int offset){
        // Unlike SourceAnchor.contains, the block's end offset is excluded here.
        return Optional.ofNullable(documents.get(document)).flatMap(d->d.all(Task.class).filter(t->t.anchor().start()<=offset&&offset<t.anchor().end()).findFirst());
    }
    public Optional<SourceText> text(URI document){return Optional.ofNullable(capture.project().sources().versions().get(document)).map(SourceView::text);}
}
