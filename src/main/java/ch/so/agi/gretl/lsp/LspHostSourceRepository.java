/*
 * Reads a file URI into a SourceView with text and a writability stamp, or into a view carrying
 * only a notice code, and decides whether an edit target is writable under its root.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.workspace.SourceView;
import java.net.URI;
import java.nio.file.*;
import java.util.function.Function;

/** Reads sources from disk (UTF-8, up to 1 MiB); editable if writable. */
public final class LspHostSourceRepository implements Function<URI,SourceView> {
    public SourceView apply(URI id){
        String c;try{var p="file".equals(id.getScheme())?Path.of(id):null;
            // 1<<20 is 1048576 bytes; Files.readString decodes UTF-8 and throws on malformed
            // input, which becomes SOURCE_UNREADABLE.
            if(p==null||!Files.exists(p)) c="SOURCE_MISSING";else if(Files.size(p)>1<<20) c="SOURCE_TOO_LARGE";
            else{var t=new SourceText(Files.readString(p));return new SourceView(id,t,new SourceView.Stamp(t.sha256(),null,Files.isWritable(p)),null,null);}
        }catch(Exception e){c="SOURCE_UNREADABLE";}return new SourceView(id,null,null,null,c);}
    public static boolean writable(URI id,URI root){
        // A file that does not exist yet is judged by its parent directory; a null root or a
        // non-file URI throws and yields false.
        try{Path p=Path.of(id).normalize(),f=Files.exists(p)?p:p.getParent();return p.startsWith(Path.of(root).normalize())&&f!=null&&Files.isWritable(f);}
        catch(Exception e){return false;}}
}
