/*
 * Computes the run order of a job plan from named tasks and typed edges between them. plan first
 * collects every task the requested targets transitively need through dependsOn edges. It then
 * repeatedly takes the alphabetically first collected task that has no pending predecessor over
 * dependsOn and mustRunAfter edges, and reports finalizers and the tasks left over by cycles
 * separately. reaches answers forward dependsOn reachability over the same Edge records.
 */
package ch.so.agi.gretl.language;

import java.util.*;
import static ch.so.agi.gretl.language.PlanSemantics.EdgeKind.*;

/** Edge kinds, task options and the run order of a job plan. */
public final class PlanSemantics {
    private PlanSemantics(){}
    public enum EdgeKind {
        DEPENDS_ON("dependsOn"),MUST_RUN_AFTER("mustRunAfter"),FINALIZED_BY("finalizedBy");
        private final String keyword;EdgeKind(String k){keyword=k;}
        public String keyword(){return keyword;}
        /**
         * Returns empty for any keyword other than the three spellings, compared case-sensitively
         * by String.equals.
         */
        public static Optional<EdgeKind> of(String k){return Arrays.stream(values()).filter(e->e.keyword.equals(k)).findFirst();}
    }
    public static final Map<String,String> OPTIONS=Map.of("description","Text","group","Text","enabled","Boolean");
    /**
     * An edge means target needs producer: plan walks from a target to the producers of its
     * incoming edges, and reaches walks from producer to target.
     */
    public record Edge(String producer,String target,EdgeKind kind){}
    public record Plan(List<String> order,List<String> cleanup,List<String> cyclic){}

    /**
     * Example: targets [c] with edges a to c dependsOn, b to c mustRunAfter and f finalizedBy c
     * give order [a, c], cleanup [f] and cyclic []; b is not pulled in, because only dependsOn
     * edges extend the run set.
     */
    public static Plan plan(Collection<String> targets,Collection<Edge> edges){
        var run=new HashSet<String>();var todo=new ArrayList<>(targets);
        while(!todo.isEmpty()){var t=todo.removeLast();
            if(run.add(t)) edges.stream().filter(e->e.kind()!=FINALIZED_BY&&e.kind()!=MUST_RUN_AFTER&&e.target().equals(t)).forEach(e->todo.add(e.producer()));}
        var order=edges.stream().filter(e->e.kind()!=FINALIZED_BY&&run.contains(e.producer())&&run.contains(e.target())).toList();
        var done=new ArrayList<String>();var left=new TreeSet<>(run);String n;
        // Kahn-style selection over a TreeSet, so ties break alphabetically; tasks still in left
        // at the end sit on a cycle or wait on one.
        while((n=left.stream().filter(t->order.stream().noneMatch(e->e.target().equals(t)&&left.contains(e.producer()))).findFirst().orElse(null))!=null){
            done.add(n);left.remove(n);}
        // Finalizers are added only when they are not already in the run, and their own
        // dependencies are not collected.
        var fin=edges.stream().filter(e->e.kind()==FINALIZED_BY&&run.contains(e.target())&&!run.contains(e.producer())).map(Edge::producer).distinct().sorted().toList();
        return new Plan(List.copyOf(done),List.copyOf(fin),List.copyOf(left));
    }
    /**
     * A from equal to to returns true at once, before any edge is examined.
     */
    public static boolean reaches(String from,String to,Collection<Edge> edges){
        var seen=new HashSet<String>();var todo=new ArrayList<>(List.of(from));
        while(!todo.isEmpty()){var t=todo.removeLast();if(t.equals(to)) return true;
            if(seen.add(t)) edges.stream().filter(e->e.kind()==DEPENDS_ON&&e.producer().equals(t)).forEach(e->todo.add(e.target()));}
        return false;
    }
}
