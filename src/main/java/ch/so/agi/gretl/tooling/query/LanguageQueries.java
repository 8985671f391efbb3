/*
 * Answers editor queries for a position in an analysis snapshot: completion, hover, signature
 * help, definitions, references, outline, links, folds, rename preparation and quick fixes. Each
 * query reads the snapshot's semantic model and the parsed document named by the context. The
 * symbol under the cursor comes from symbolAt, and a symbol's uses are its declaration name
 * followed by every reference anchor to it. Quick fixes are returned as edit intents; applying one
 * hands the intent to a new SemanticEditPlanner with the default style.
 */
package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.catalog.OperationCatalog.*;
import ch.so.agi.gretl.tooling.edit.*;
import ch.so.agi.gretl.tooling.edit.EditableValue.*;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent.*;
import ch.so.agi.gretl.tooling.query.QueryResults.*;
import ch.so.agi.gretl.tooling.semantic.*;
import ch.so.agi.gretl.tooling.semantic.JobSyntax.*;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.*;
import ch.so.agi.gretl.tooling.source.SourceAnchor;
import java.util.*;
import java.util.stream.*;
import static ch.so.agi.gretl.language.PlanSemantics.*;

public final class LanguageQueries {
    private static SemanticModel m(QueryContext c){return c.snapshot().analysis();}
    private static Optional<Document> doc(QueryContext c){return Optional.ofNullable(m(c).documents().get(c.documentId()));}
    private static Optional<SymbolId> sym(QueryContext c){return m(c).symbolAt(c.documentId(),c.offset());}
    /**
     * The declaration name always comes first: definitions keeps just that one use, and references
     * skips it when declarations are not wanted.
     */
    private static Stream<SourceAnchor> uses(QueryContext c,SymbolId i){
        return Stream.concat(Stream.of(m(c).symbols().get(i).name()),m(c).references().stream().filter(r->r.symbol().equals(i)).map(Reference::anchor));
    }
    /**
     * Picks the use that contains the cursor in the queried document; hover and rename report this
     * range.
     */
    private static SourceAnchor at(QueryContext c,SymbolId i){return uses(c,i).filter(a->a.documentId().equals(c.documentId())&&a.contains(c.offset())).findFirst().get();}
    public List<Proposal> complete(QueryContext c){
        // The offset is clamped to the text, and ls is the start of the cursor's line.
        var m=m(c);var t=doc(c).map(Document::text).orElse("");int o=Math.min(c.offset(),t.length()),ls=t.lastIndexOf('\n',o-1)+1;
        // p starts the word before the cursor and q starts the dotted run. For "  x = build.ou"
        // with the cursor at the end, p is o-2 and q is o-8.
        var l=t.substring(ls,o);int p=o-l.replaceAll(".*?(\\w*)$","$1").length(),q=o-l.replaceAll(".*?([\\w.]*)$","$1").length();
        record Candidate(String label,String kind,String detail){}
        // A block counts only if it starts before this line, so the header line of a block is
        // treated as outside it.
        var b=t.substring(ls,p);var k=m.taskBlock(c.documentId(),o).filter(y->y.anchor().start()<ls).orElse(null);var r=new ArrayList<Candidate>();
        // Branches on the text before the word. After "(type:" come operation ids. After an edge
        // keyword or defaultTasks, maybe after earlier names and commas and an opening quote, come
        // names of symbols declared by task blocks. A blank line outside a block gets the
        // top-level keywords.
        if(b.matches(".*\\(\\s*type\\s*:\\s*"))
            m.capture().catalog().result().catalog().ifPresent(y->y.operations().forEach(x->r.add(new Candidate(x.id(),"operation",x.description()))));
        else if(b.matches("\\s*(dependsOn|mustRunAfter|finalizedBy|defaultTasks)(\\s+|.*,\\s*)['\"]?"))
            for(var s:m.symbols().values()){if(s.declaration() instanceof Task) r.add(new Candidate(s.id().qualifiedName(),s.id().namespace().name().toLowerCase(),null));}
        else if(b.isBlank()&&k!=null){
            // On a blank line inside a block: the operation's fields, then the options, then the
            // edge keywords.
            var set=k.fields().stream().map(f->f.name().text()).toList();
            m.operation(k.type()).ifPresent(x->x.fields().forEach(f->r.add(new Candidate(f.name(),"field",f.type()))));
            // Drops fields and options the block already sets; keywords are added afterwards, so
            // they are never dropped.
            OPTIONS.forEach((n,y)->r.add(new Candidate(n,"option",y)));r.removeIf(x->set.contains(x.label));
            for(var e:EdgeKind.values()) r.add(new Candidate(e.keyword(),"keyword",null));
        }else if(b.isBlank()) for(var s:List.of("task","parameter","defaultTasks","apply from:")) r.add(new Candidate(s,"keyword",null));
        else if(k!=null||b.matches("\\s*parameter\\b.*:.*")){
            // After some text in a block or a parameter option, the dotted run becomes the prefix,
            // so build.ou is matched against and replaced by build.output.
            p=q;
            // Offers every parameter name and, for each symbol with an operation, name.output for
            // each output.
            for(var s:m.symbols().values()){var n=s.id().qualifiedName();if(s.declaration() instanceof Parameter) r.add(new Candidate(n,"parameter",null));
                m.operation(s.id()).ifPresent(x->x.outputs().forEach(f->r.add(new Candidate(n+"."+f.name(),"output",f.type()))));}
        }
        // Keeps only labels that start with the typed prefix; each label is inserted over the
        // range from p to the cursor.
        var rep=new SourceAnchor(c.documentId(),p,o);var pre=t.substring(p,o);
        return r.stream().filter(x->x.label.startsWith(pre)).map(x->new Proposal(x.label,x.kind,x.detail,x.label,rep)).toList();
    }
    /**
     * Completion is marked incomplete unless owners are complete and the catalog is available.
     */
    public boolean completionIncomplete(QueryContext c){var k=m(c).capabilities();return !(k.ownersComplete()&&k.catalogAvailable());}
    /**
     * Hover on a symbol describes the symbol itself. Otherwise, inside a task block, hover on the
     * type name shows the operation, and hover on a field name shows the catalog field.
     */
    public Optional<HoverInfo> hover(QueryContext c){
        var m=m(c);int o=c.offset();
        return sym(c).map(i->{var n=i.qualifiedName();var a=at(c,i);return switch(m.symbols().get(i).declaration()){
            // Option values are shown as their source text, for example required: false.
            case Parameter p->new HoverInfo("parameter "+n,String.join("\n",p.options().entrySet().stream().map(e->e.getKey()+": "
                    + m.documents().get(p.anchor().documentId()).text().substring(e.getValue().anchor().start(),e.getValue().anchor().end())).toList()),a);
            case Task t when t.type()!=null->new HoverInfo("task "+n+" ("+t.type().text()+")",m.operation(t.type()).map(Operation::description).orElse(""),a);
            // Untyped blocks and any other declarations are shown as actions with an empty body.
            default->new HoverInfo("action "+n,"",a);};}).or(()->m.taskBlock(c.documentId(),o).flatMap(t->m.operation(t.type()).flatMap(x->t.type().anchor().contains(o)
                ? Optional.of(new HoverInfo("operation "+x.id(),x.description(),t.type().anchor())):t.fields().stream().filter(f->f.name().anchor().contains(o)).findFirst()
                .flatMap(f->x.fields().stream().filter(g->g.name().equals(f.name().text())).findFirst()
                .map(g->new HoverInfo("field "+g.name(),"type: "+g.type()+"\nrequired: "+g.required()+"\n"+Objects.toString(g.description(),""),f.name().anchor()))))));
    }
    public Optional<SignatureInfo> signatureHelp(QueryContext c){
        // s starts the cursor's line. The loop below moves s back while the line above ends with a
        // comma, so a parameter declaration spread over several lines is read as one.
        var t=doc(c).map(Document::text).orElse("");int o=Math.min(c.offset(),t.length()),s=t.lastIndexOf('\n',o-1)+1;
        while(s>0&&t.substring(0,s-1).stripTrailing().endsWith(",")) s=t.lastIndexOf('\n',s-2)+1;
        var l=t.substring(s,o);var ps=List.of("name","type:","required:","description:","defaultValue:");
        // The active parameter is the count of commas outside quoted strings, capped at 4. For
        // "parameter 'p', type: 'Text', " that count is 2, which is required:.
        return l.matches("(?s)\\s*parameter\\b.*")?Optional.of(new SignatureInfo("parameter "+String.join(", ",ps),"Declares a job parameter.",ps,
                Math.min(4,l.replaceAll("'[^']*'|\"[^\"]*\"|[^,]","").length()))):Optional.empty();
    }
    public List<SourceAnchor> definitions(QueryContext c){return sym(c).stream().flatMap(i->uses(c,i).limit(1)).toList();}
    public ReferenceSet references(QueryContext c,boolean decl){
        // With no symbol under the cursor, the set has a null symbol and no locations.
        var i=sym(c).orElse(null);return new ReferenceSet(i,i==null?List.of():uses(c,i).skip(decl?0:1).toList());
    }
    public List<OutlineNode> documentSymbols(QueryContext c){
        // Tasks become task or action nodes depending on whether they have a type, with their
        // fields as children; other statements are left out.
        return doc(c).stream().flatMap(d->d.statements().stream()).map(s->switch(s){
            case Task t->new OutlineNode(t.name().text(),t.type()==null?"action":"task",t.anchor(),t.name().anchor(),
                    t.fields().stream().map(f->new OutlineNode(f.name().text(),"field",f.anchor(),f.name().anchor(),List.of())).toList());
            case Parameter p->new OutlineNode(p.name().text(),"parameter",p.anchor(),p.name().anchor(),List.of());
            default->null;
        }).filter(Objects::nonNull).toList();
    }
    public List<Link> documentLinks(QueryContext c){
        // Apply paths and file(...) arguments are resolved against the context's application.
        return doc(c).stream().flatMap(d->Stream.concat(d.includes().stream(),d.resources().stream()))
                .map(n->new Link(n.anchor(),SemanticModel.resolve(c.application(),n.text()))).toList();
    }
    public List<Fold> foldingRanges(QueryContext c){
        // Task blocks and multi-line bracket lists fold as regions. Multi-line block comments fold
        // as comments; the parser records no // comments here.
        return doc(c).stream().flatMap(d->Stream.concat(Stream.concat(d.all(Task.class).map(Task::anchor),d.lists().stream()).map(a->new Fold(a,"region")),
                d.comments().stream().filter(a->d.text().substring(a.start(),a.end()).contains("\n")).map(a->new Fold(a,"comment")))).toList();
    }
    public Optional<RenamePreparation> prepareRename(QueryContext c){
        // Refused when any use lies in a source whose stamp is not editable. The placeholder is
        // the qualified name.
        return sym(c).map(i->new RenamePreparation(uses(c,i).anyMatch(a->!m(c).capture().project().sources().versions().get(a.documentId()).stamp().editable())
                ? EditCapability.refused("EDIT_SOURCE_READ_ONLY"):EditCapability.allowed(),at(c,i),i.qualifiedName(),i));
    }
    public List<FixProposal> codeActions(QueryContext c,List<DiagnosticId> ds,Cancellation x){
        // The set drops equal proposals, such as the same missing field reported by two
        // diagnostics, and keeps the first order.
        var m=m(c);var r=new LinkedHashSet<FixProposal>();
        for(var d:ds){x.check();var a=d.anchor();var u=a.documentId();var t=m.taskBlock(u,a.start()).orElse(null);
            // The block's symbol is TASK when it has a type and ACTION otherwise.
            if(t!=null){var i=new SymbolId(t.type()==null?Namespace.ACTION:Namespace.TASK,t.name().text());
                // Offers to remove the field whose name anchor equals the diagnostic's anchor.
                if(d.code().equals("UNKNOWN_FIELD"))
                    for(var f:t.fields()) if(f.name().anchor().equals(a)) r.add(new FixProposal("Remove field "+f.name().text(),new RemoveField(i,f.name().text())));
                // Adds each required field the block lacks, with a placeholder by type: List gives
                // [], Map gives [:], Boolean gives false, Integer gives 0, and any other type
                // gives ''.
                if(d.code().equals("MISSING_FIELD"))
                    for(var f:m.operation(t.type()).map(Operation::fields).orElse(List.of())) if(f.required()&&t.fields().stream().noneMatch(g->g.name().text().equals(f.name())))
                        r.add(new FixProposal("Add field "+f.name(),new SetField(i,f.name(),Map.of("List",new Sequence(List.of()),"Map",new Mapping(Map.of()),
                                "Boolean",new Literal(false),"Integer",new Literal(0)).getOrDefault(f.type()+"",new Literal("")))));
            }
            // A parameter reference at the diagnostic's anchor gets a fix that declares it as an
            // optional Text parameter at the top of the document.
            if(d.code().equals("UNRESOLVED_REFERENCE"))
                m.documents().get(u).refs().filter(f->f.value() instanceof ParameterRef&&f.name().anchor().equals(a)).map(f->f.name().text()).findFirst()
                    .ifPresent(n->r.add(new FixProposal("Declare parameter "+n,new AddParameter(u,0,new ParameterDeclaration(n,null,"Text",false,null)))));
        }
        return List.copyOf(r);
    }
    public SemanticEditPlanner.Result applyQuickFix(QueryContext c,FixProposal p,Cancellation x){
        return new SemanticEditPlanner().plan(c.snapshot(),p.intent(),EditStyle.defaults(),x);
    }
}
