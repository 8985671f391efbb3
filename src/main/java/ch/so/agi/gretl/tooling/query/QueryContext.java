package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import java.net.URI;

/** A document and offset in a snapshot, read in the project of an application (an entry). */
public record QueryContext(AnalysisSnapshot snapshot,URI documentId,int offset,URI application){
    public QueryContext(AnalysisSnapshot snapshot,URI documentId,int offset){
        this(snapshot,documentId,offset,snapshot.analysis().capture().project().entry());
    }
}
