/*
 * Previews a run. The requested target names, or the document defaults when none are given, are
 * deduplicated. Names with no task are reported as unresolved, and the rest are planned over the
 * model's plan edges to give the order and cleanup lists.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.semantic.*;
import java.util.List;

/** The run order the plan gives for target names (none: the defaults). */
public final class TargetPreviewProjector {
    private TargetPreviewProjector(){}
    public record Preview(List<String> targets,List<String> order,List<String> cleanup,List<String> unresolved){}
    public static Preview project(SemanticModel model,List<String> targets){
        var ts=(targets==null||targets.isEmpty()?model.defaults().stream().map(JobSyntax.Name::text).toList():targets).stream().distinct().toList();
        var k=ts.stream().filter(t->model.task(t).isPresent()).toList();var p=PlanSemantics.plan(k,model.planEdges());
        return new Preview(ts,p.order(),p.cleanup(),ts.stream().filter(t->!k.contains(t)).toList());}
}
