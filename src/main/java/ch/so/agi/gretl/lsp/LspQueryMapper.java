/*
 * Converts offsets and anchors of one AnalysisSnapshot into lsp4j positions, ranges and locations
 * through the snapshot's SourceText for each document, and builds completion items, hovers,
 * outline symbols and workspace edits on top of range. An anchor in a document absent from the
 * snapshot gives an empty result in range and location.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.edit.*;
import ch.so.agi.gretl.tooling.query.QueryResults.*;
import ch.so.agi.gretl.tooling.semantic.*;
import ch.so.agi.gretl.tooling.source.*;
import java.net.URI;
import java.util.*;
import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.messages.*;

/** Maps query results and planned edits of one snapshot to lsp4j. */
public record LspQueryMapper(AnalysisSnapshot snapshot){
    private static Position at(SourceText t,int o){var p=t.position(o);return new Position(p.line(),p.character());}
    /**
     * Throws IllegalArgumentException for a document outside the snapshot, which call reports as
     * InvalidParams.
     */
    public int offset(URI id,Position p){return snapshot.analysis().text(id).map(t->t.offset(new TextPosition(p.getLine(),p.getCharacter())))
            .orElseThrow(()->new IllegalArgumentException("DOCUMENT_NOT_IN_SNAPSHOT"));}
    public Optional<Range> range(SourceAnchor a){return snapshot.analysis().text(a.documentId()).map(t->new Range(at(t,a.start()),at(t,a.end())));}
    public Optional<Location> location(SourceAnchor a){return range(a).map(r->new Location(""+a.documentId(),r));}
    public CompletionItem completion(URI id,Proposal p){var c=new CompletionItem(p.label());c.setDetail(p.detail());
        // Unknown proposal kinds fall back to Text; each mapped string must match a
        // CompletionItemKind constant name exactly.
        c.setKind(CompletionItemKind.valueOf(Map.of("operation","Class","task","Function","action","Event","field","Field","option","Property","keyword","Keyword",
                "parameter","Variable","output","Reference").getOrDefault(p.kind(),"Text")));
        range(new SourceAnchor(id,p.replace().start(),p.replace().end())).ifPresent(r->c.setTextEdit(Either.forLeft(new TextEdit(r,p.insertText()))));return c;}
    public Hover hover(HoverInfo h,boolean md){
        // Markdown clients get a bold title and others the plain title; a blank line always
        // separates the title from the body.
        return new Hover(new MarkupContent(md?"markdown":"plaintext",(md?"**"+h.title()+"**":h.title())+"\n\n"+h.body()),range(h.anchor()).orElse(null));}
    public DocumentSymbol symbol(OutlineNode n){return new DocumentSymbol(n.name(),SymbolKind.valueOf(Map.of("task","Function","action","Event","field","Field")
            .getOrDefault(n.kind(),"Variable")),range(n.range()).orElseThrow(),range(n.selection()).orElseThrow(),null,n.children().stream().map(this::symbol).toList());}
    /**
     * Edits are grouped by document URI string, keeping plan order within each document.
     */
    public WorkspaceEdit edit(PlannedEdit p){var w=new WorkspaceEdit();p.edits().forEach(e->w.getChanges()
            .computeIfAbsent(e.range().documentId().toString(),k->new ArrayList<>()).add(new TextEdit(range(e.range()).orElseThrow(),e.newText())));return w;}
}
