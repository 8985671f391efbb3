/*
 * Turns one edit intent into text edits against the sources of an analysis snapshot. plan starts a
 * fresh EditRun, which checks the intent against the semantic model. The run either collects
 * edits, together with a hash of each source it touches, or throws a Refusal whose code becomes
 * the refused capability. Every edit passes through put, which requires the source text to be
 * present and editable. A refusal can therefore come after some edits were already collected, and
 * those edits are then dropped. Values are written back as job-language text by r, using the
 * style's indent and quote.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.edit.EditableValue.*;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent.*;
import ch.so.agi.gretl.tooling.semantic.*;
import ch.so.agi.gretl.tooling.semantic.JobSyntax.*;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.*;
import ch.so.agi.gretl.tooling.source.SourceAnchor;
import ch.so.agi.gretl.tooling.workspace.SourceView;
import java.math.*;
import java.net.URI;
import java.util.*;
import java.util.stream.Stream;
import static ch.so.agi.gretl.language.PlanSemantics.*;
import static ch.so.agi.gretl.tooling.semantic.SemanticModel.Namespace.*;
import static java.util.stream.Collectors.joining;

/** Plans the text edits of an edit intent, or refuses it with one reason. */
public final class SemanticEditPlanner {
    /**
     * Either an allowed capability with a plan, or a refused one with an empty plan.
     */
    public record Result(EditCapability capability,Optional<PlannedEdit> plan){}

    /**
     * Cancellation is checked once, before planning starts. Edits keep the order in which the run
     * produced them.
     */
    public Result plan(AnalysisSnapshot snapshot,SemanticEditIntent intent,EditStyle style,Cancellation cancellation){
        cancellation.check();var run=new EditRun(snapshot.analysis(),style,new ArrayList<>(),new LinkedHashMap<>());
        // Only a Refusal becomes a refused result; any other exception, including one thrown by
        // check, reaches the caller.
        try{run.edit(intent);}catch(EditRun.Refusal n){return new Result(EditCapability.refused(n.getMessage()),Optional.empty());}
        return new Result(EditCapability.allowed(),Optional.of(new PlannedEdit(snapshot.id(),List.copyOf(run.out()),Map.copyOf(run.hashes()))));
    }
}

/** One planning run: its text edits and the hashes of the sources they change. */
record EditRun(SemanticModel m,EditStyle st,List<PlannedEdit.TextEdit> out,Map<URI,String> hashes){
    /**
     * The refusal code travels as the exception message; no stack trace is filled in.
     */
    static final class Refusal extends RuntimeException {Refusal(String code){super(code,null,false,false);}}
    /**
     * need and got are the run's two ways to refuse: a false check or an empty Optional throws the
     * given code and ends the whole intent.
     */
    static void need(boolean ok,String code){if(!ok) throw new Refusal(code);}
    static <T> T got(Optional<T> o,String code){return o.orElseThrow(()->new Refusal(code));}

    void edit(SemanticEditIntent intent){switch(intent){
        case AddTask(var d,var off,var n,var op,var fs)->{
            // The slot is checked before the operation lookup. EDIT_UNKNOWN_OPERATION covers both
            // a missing catalog and a catalog without op.
            var at=slot(d,off,n,false);var o=got(m.capture().catalog().result().catalog().flatMap(c->c.operation(op)),"EDIT_UNKNOWN_OPERATION");
            // Each given key must name a field of the operation; only the keys are checked here.
            need(fs.keySet().stream().allMatch(f->o.fields().stream().anyMatch(x->x.name().equals(f))),"EDIT_UNKNOWN_FIELD");
            // Fields are sorted by key through the TreeMap, one indented line each. With the
            // default style, task t of type copy with b=1 and a="x" gives: task t(type: copy) {,
            // then    a = 'x', then    b = 1, then }.
            put(at,new TreeMap<>(fs).entrySet().stream().map(e->st.indent()+e.getKey()+" = "+r(e.getValue())+"\n")
                    .collect(joining("","task "+n+"(type: "+op+") {\n","}\n")));
        }
        // An action is an empty block with no type.
        case AddAction(var d,var off,var n)->put(slot(d,off,n,false),"task "+n+" {\n}\n");
        // The name is always quoted and required is always written. For example, name p, type
        // Text, not required gives: parameter 'p', type: 'Text', required: false.
        case AddParameter(var d,var off,var p)->put(slot(d,off,p.name(),true),"parameter "+q(p.name())+(p.type()==null?"":", type: "+q(p.type()))
                +", required: "+p.required()+(p.description()==null?"":", description: "+q(p.description()))
                +(p.defaultValue()==null?"":", defaultValue: "+r(p.defaultValue()))+"\n");
        // A field may only be set on a TASK symbol, while an option accepts TASK or ACTION. Both
        // go through set.
        case SetField(var t,var f,var v)->set(sym(t,TASK),f,v,false);
        case SetTaskOption(var t,var o,var v)->set(sym(t),o,v,true);
        // line widens the range to the field's whole line when nothing else shares that line, so
        // no blank line is left behind.
        case RemoveField(var t,var f)->put(line(got(field(block(sym(t)),f),"EDIT_FIELD_MISSING").anchor()),"");
        case AddDependency(var p,var t,var k)->{
            // Refuses when the target's block already names the producer under the same kind.
            String pn=name(sym(p));var tb=block(sym(t));need(edge(tb,k,pn).isEmpty(),"EDIT_DEPENDENCY_EXISTS");
            // Only DEPENDS_ON is checked for cycles; other kinds are added without that check.
            need(k!=EdgeKind.DEPENDS_ON||!cyclic(pn,tb.name().text()),"EDIT_DEPENDENCY_CYCLE");append(tb,k.keyword()+" "+pn);
        }
        case RemoveDependency(var p,var t,var k)->{
            // edge found a name equal to pn, so the search below always stops inside the list.
            String pn=name(sym(p));var e=got(edge(block(sym(t)),k,pn),"EDIT_DEPENDENCY_MISSING");var ns=e.names();
            int i=0;while(!ns.get(i).text().equals(pn)) i++;
            var a=full(ns.get(i));
            // In dependsOn a, b, c, removing b drops ", b" (from the end of a to the end of b),
            // and removing a drops "a, " (from the start of a to the start of b). A single name
            // removes the whole line or statement. full keeps the quotes with the name.
            put(ns.size()==1?line(e.anchor()):i>0?at(a,full(ns.get(i-1)).end(),a.end()):at(a,a.start(),full(ns.get(1)).start()),"");
        }
        case BindResult(var p,var o,var t,var f)->{
            var ps=sym(p);var ts=sym(t,TASK);
            // The producer's operation must list o among its outputs; a producer without an
            // operation is refused too.
            need(m.operation(ps.id()).filter(x->x.outputs().stream().anyMatch(y->y.name().equals(o))).isPresent(),"EDIT_UNKNOWN_OUTPUT");
            // The binding is written as a field value only; no dependency line is added.
            need(!cyclic(name(ps),name(ts)),"EDIT_DEPENDENCY_CYCLE");set(ts,f,new ResultFieldRef(ps.id(),o),false);
        }
        case RenameSymbol(var t,var n)->{
            // The new name is checked against the symbols of its own namespace, not counting the
            // symbol being renamed.
            var s=got(find(t),"EDIT_TARGET_UNKNOWN");named(n,s.id().namespace()==PARAMETER,s.id());
            // The declaration name comes first, then each reference anchor to the symbol. distinct
            // keeps one copy of an anchor listed twice, so no range is replaced twice. Name
            // anchors exclude quotes, so a quoted occurrence keeps its quotes around the new name.
            Stream.concat(Stream.of(s.name()),m.references().stream().filter(x->x.symbol().equals(s.id())).map(x->x.anchor())).distinct().forEach(a->put(a,n));
        }
        case DeleteTask(var t)->{
            // Refused while any reference points at the task. Otherwise the declaration is
            // removed, through its whole lines when no other code shares them.
            var s=sym(t);need(m.references().stream().noneMatch(x->x.symbol().equals(s.id())),"EDIT_TASK_REFERENCED");put(line(s.declaration().anchor()),"");
        }
        case SetDefaults(var d,var ts)->{
            // Every target must resolve to a non-parameter symbol; its qualified name is written
            // quoted.
            var ns=ts.stream().map(x->name(got(find(x).filter(s->s.id().namespace()!=PARAMETER),"EDIT_TARGET_UNKNOWN"))).toList();
            var s=ns.stream().map(this::q).collect(joining(", ","defaultTasks ",""));boolean no=ns.isEmpty();
            // Looks only at the first defaultTasks statement of document d. A document the model
            // does not know has none.
            var a=Optional.ofNullable(m.documents().get(d)).flatMap(x->x.all(Defaults.class).findFirst()).map(Defaults::anchor);
            // An existing statement is replaced in place, or its line is removed when the list is
            // empty. Otherwise a non-empty list is inserted as a new first line. An empty list
            // with no existing statement produces no edit.
            if(a.isPresent()) put(no?line(a.get()):a.get(),no?"":s);else if(!no) put(new SourceAnchor(d,0,0),s+"\n");
        }
    }}

    /**
     * Refuses when the project holds no version of u or that version has no text.
     */
    SourceView view(URI u){var v=m.capture().project().sources().versions().get(u);need(v!=null&&v.text()!=null,"EDIT_SOURCE_READ_ONLY");return v;}
    String src(URI u){return view(u).text().text();}
    void put(SourceAnchor a,String s){
        // Every edit also needs an editable stamp, so a read-only source refuses the whole intent.
        var v=view(a.documentId());need(v.stamp()!=null&&v.stamp().editable(),"EDIT_SOURCE_READ_ONLY");
        // The hash is taken once per document, from the text seen at the first edit there.
        out.add(new PlannedEdit.TextEdit(a,s));hashes.computeIfAbsent(a.documentId(),u->v.text().sha256());
    }
    static SourceAnchor at(SourceAnchor a,int b,int e){return new SourceAnchor(a.documentId(),b,e);}
    static String name(Symbol s){return s.id().qualifiedName();}
    static Task block(Symbol s){return (Task) s.declaration();}
    /**
     * Accepts only non-empty Java identifiers. For example, a-b fails, so a map key like that is
     * written quoted.
     */
    static boolean ident(String n){return !n.isEmpty()&&Character.isJavaIdentifierStart(n.charAt(0))&&n.chars().allMatch(Character::isJavaIdentifierPart);}
    /**
     * Any namespace other than PARAMETER looks the name up among tasks; sym then checks which
     * namespace the found symbol really has.
     */
    Optional<Symbol> find(SymbolId id){return id.namespace()==PARAMETER?m.parameter(id.qualifiedName()):m.task(id.qualifiedName());}
    /**
     * Admits both TASK and ACTION symbols.
     */
    Symbol sym(SymbolId id){return sym(id,ACTION);}
    /**
     * Passing TASK as alt admits TASK symbols only.
     */
    Symbol sym(SymbolId id,Namespace alt){
        var s=got(find(id),"EDIT_TARGET_UNKNOWN");var k=s.id().namespace();need(k==TASK||k==alt,"EDIT_TARGET_KIND");return s;
    }
    /**
     * Names must be identifiers other than true, false and null. A null self, used for new
     * declarations, counts every existing symbol with that name as taken.
     */
    void named(String n,boolean param,SymbolId self){
        need(ident(n)&&!Set.of("true","false","null").contains(n),"EDIT_NAME_INVALID");
        need((param?m.parameter(n):m.task(n)).filter(x->!x.id().equals(self)).isEmpty(),"EDIT_NAME_TAKEN");
    }
    /**
     * The offset must lie at the start of a line and not strictly inside any statement or comment
     * of the parsed document. In "a\nb", offsets 0 and 2 pass and 1 fails. A statement's own start
     * offset is allowed.
     */
    SourceAnchor slot(URI d,int off,String n,boolean param){
        String s=src(d);var doc=m.documents().get(d);
        need(off>=0&&off<=s.length()&&(off==0||s.charAt(off-1)=='\n')&&(doc==null||Stream.concat(doc.statements().stream()
                .map(Statement::anchor),doc.comments().stream()).noneMatch(a->a.start()<off&&off<a.end())),"EDIT_INSERTION_OFFSET");
        named(n,param,null);return new SourceAnchor(d,off,off);
    }
    /**
     * Refuses a self-reference outright; otherwise reaches is asked, given the target, the
     * producer and the model's plan edges.
     */
    boolean cyclic(String p,String t){return p.equals(t)||reaches(t,p,m.planEdges());}
    static Optional<Field> field(Task t,String f){return t.fields().stream().filter(x->x.name().text().equals(f)).findFirst();}
    /**
     * Returns the first edge line of kind k that names n; a block can hold several lines of the
     * same kind.
     */
    static Optional<Edges> edge(Task t,EdgeKind k,String n){return t.edges().stream().filter(e->e.kind()==k&&e.names().stream().anyMatch(x->x.text().equals(n))).findFirst();}
    /**
     * Option names come from OPTIONS and field names from the symbol's operation. An existing
     * field gets only its value span replaced; a missing one is appended.
     */
    void set(Symbol s,String f,EditableValue v,boolean option){
        need(option?OPTIONS.containsKey(f):m.operation(s.id()).filter(o->o.fields().stream().anyMatch(x->x.name().equals(f))).isPresent(),
                option?"EDIT_UNKNOWN_OPTION":"EDIT_UNKNOWN_FIELD");
        var b=block(s);var old=field(b,f);
        if(old.isPresent()) put(old.get().value().anchor(),r(v));else append(b,f+" = "+r(v));
    }
    /**
     * Walks back over spaces and tabs from b and returns where that indentation starts if it
     * begins a line, else -1. In "  }" with b at the brace this gives 0; in "x }" it gives -1.
     */
    static int lead(String s,int b){while(b>0&&" \t".indexOf(s.charAt(b-1))>=0) b--;return b==0||s.charAt(b-1)=='\n'?b:-1;}
    void append(Task t,String line){
        // When the brace stands alone on its line, the new line is inserted at the start of that
        // line, so it lands above the brace.
        var c=t.close();int b=lead(src(c.documentId()),c.start()),x=b<0?c.start():b;
        // For task a { }, lead gives -1, so "\n    dependsOn b\n" goes right before the brace,
        // which then moves to its own line.
        put(at(c,x,x),(b<0?"\n":"")+st.indent()+line+"\n");
    }
    /**
     * Widens a to whole lines when only spaces and tabs precede it, and only whitespace and an
     * optional // comment follow it. The range then takes in the trailing newline; otherwise a is
     * returned unchanged.
     */
    SourceAnchor line(SourceAnchor a){
        String s=src(a.documentId());int b=lead(s,a.start()),e=a.end(),n=s.length();
        while(e<n&&" \t\r".indexOf(s.charAt(e))>=0) e++;
        // A trailing line comment is removed along with the code it follows.
        if(s.startsWith("//",e)) while(e<n&&s.charAt(e)!='\n') e++;
        return b>=0&&(e==n||s.charAt(e)=='\n')?at(a,b,Math.min(e+1,n)):a;
    }
    /**
     * Name anchors exclude quotes, so a quote just before the name widens the range by one
     * character on each side.
     */
    SourceAnchor full(Name n){var a=n.anchor();int b=a.start();return b>0&&"'\"".indexOf(src(a.documentId()).charAt(b-1))>=0?at(a,b-1,a.end()+1):a;}
    /**
     * Escapes backslash, newline, tab, carriage return and the style's quote character, then wraps
     * the result in that quote. With the default style, it's becomes 'it\'s'.
     */
    String q(String s){
        return s.chars().mapToObj(c->switch(c){case '\\'->"\\\\";case '\n'->"\\n";case '\t'->"\\t";case '\r'->"\\r";
            default->(st.quote().equals(String.valueOf((char) c))?"\\":"")+(char) c;}).collect(joining("",st.quote(),st.quote()));
    }
    /**
     * Writes values back in the syntax the parser reads.
     */
    String r(EditableValue v){return switch(v){
        case Literal(String s)->q(s);case Literal(Long l)->l+"L";case Literal(BigInteger i)->i+"G";
        // A BigDecimal with no fraction digits gets ".0", so it parses back as a decimal: 5
        // becomes 5.0 and 1.50 stays 1.50. Integer, Boolean and null fall through to
        // String.valueOf.
        case Literal(BigDecimal d)->d.toPlainString()+(d.scale()>0?"":".0");case Literal(Object o)->String.valueOf(o);
        case Sequence(var l)->l.stream().map(this::r).collect(joining(", ","[","]"));
        // An empty map is written [:] so it does not read back as an empty list. Keys that are not
        // identifiers are quoted.
        case Mapping(var es)->es.isEmpty()?"[:]":es.entrySet().stream().map(e->(ident(e.getKey())?e.getKey():q(e.getKey()))+": "+r(e.getValue()))
                .collect(joining(", ","[","]"));
        // References are written bare, as name or producer.field.
        case ParameterRef(var p)->p.qualifiedName();case ResultFieldRef(var p,var f)->p.qualifiedName()+"."+f;
        case JobFileRef(var p)->"file("+q(p)+")";case WorkPathRef(var p)->"workPath("+q(p)+")";case SecretAliasRef(var a)->"secret("+q(a)+")";
    };}
}
