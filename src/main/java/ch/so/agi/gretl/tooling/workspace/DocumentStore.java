/*
 * Holds the text of each document the editor has open, keyed by URI, and applies its change
 * events. Each open gives the buffer a fresh incarnation UUID that later changes keep, so a reopen
 * can be told apart from an edit.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.source.*;
import java.net.URI;
import java.nio.file.Path;
import java.util.*;

/** The documents open in the editor. */
public final class DocumentStore {
    public record Buffer(String languageId,int version,SourceText text,boolean writable,UUID incarnation){}
    public record TextChange(TextPosition start,TextPosition end,String text){public static TextChange full(String t){return new TextChange(null,null,t);}}
    private final Map<URI,Buffer> open=new HashMap<>();
    public void open(URI id,String languageId,int version,String text,boolean writable){
        open.put(id,new Buffer(languageId,version,new SourceText(text),writable,UUID.randomUUID()));}
    public void applyChanges(URI id,int version,List<TextChange> changes){var b=open.get(id);if(b==null)throw new IllegalArgumentException("DOCUMENT_NOT_OPEN");
        // Versions must strictly increase; a repeated or older version is rejected before any
        // change is applied.
        if(version<=b.version())throw new IllegalArgumentException("DOCUMENT_VERSION_STALE");var t=b.text().text();
        // Changes apply in order, each against the previous result, and one without a start
        // replaces everything. Range ends are clamped to their line and a reversed range only
        // inserts; if any change throws, the stored buffer stays as it was. "abc" with (0,1)-(0,2)
        // and "Z" becomes "aZc".
        for(var c:changes) if(c.start()==null)t=c.text();else{var s=new SourceText(t);int a=s.offset(c.start()),e=s.offset(c.end());
            t=t.substring(0,a)+c.text()+t.substring(Math.max(a,e));}
        open.put(id,new Buffer(b.languageId(),version,new SourceText(t),b.writable(),b.incarnation()));}
    public void close(URI id){open.remove(id);} public Optional<Buffer> buffer(URI id){return Optional.ofNullable(open.get(id));}
    public Set<URI> openDocuments(){return Set.copyOf(open.keySet());} public static URI fileUri(Path p){return p.toAbsolutePath().normalize().toUri();}
}
