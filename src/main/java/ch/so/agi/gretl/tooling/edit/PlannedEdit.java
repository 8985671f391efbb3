package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.source.SourceAnchor;
import java.net.URI;
import java.util.*;

/** Text edits planned on a snapshot, with the hashes of their sources. */
public record PlannedEdit(UUID snapshotId,List<TextEdit> edits,Map<URI,String> baseHashes){
    public record TextEdit(SourceAnchor range,String newText){}
}
