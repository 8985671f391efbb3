package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.source.SourceText;
import java.net.URI;
import java.util.UUID;

/** One source in a capture, from its buffer or disk; unreadable: a code. */
public record SourceView(URI id,SourceText text,Stamp stamp,UUID bufferIncarnation,String unavailableCode){
    public record Stamp(String contentSha256,Integer bufferVersion,boolean editable){}
}
