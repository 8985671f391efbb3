package ch.so.agi.gretl.tooling.source;

import java.net.URI;

/** A span of one document in UTF-16 offsets, end exclusive. */
public record SourceAnchor(URI documentId,int start,int end){
    public boolean contains(int offset){return start<=offset&&offset<=end;}
}
