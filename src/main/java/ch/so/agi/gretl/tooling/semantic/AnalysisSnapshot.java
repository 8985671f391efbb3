package ch.so.agi.gretl.tooling.semantic;

import java.net.URI;
import java.util.UUID;

/** One analysis, and the source context it was selected for. */
public record AnalysisSnapshot(UUID id,SemanticModel analysis,ContextSelection contextSelection){
    public record Application(URI id,URI sourceDocument){}
    public record ContextSelection(long generation,Application application,String token){}
}
