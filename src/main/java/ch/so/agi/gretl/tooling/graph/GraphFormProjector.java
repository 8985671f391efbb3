/*
 * Builds one form for each graph node of kind task whose symbol has an operation. The form lists
 * every catalog field of that operation with its type, required flag and description, along with
 * the value the task block currently gives that field, or null when the block leaves it unset.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.tooling.edit.EditableValue;
import ch.so.agi.gretl.tooling.semantic.*;
import java.util.List;

/** The catalog forms of a graph's tasks, with their values. */
public final class GraphFormProjector {
    private GraphFormProjector(){}
    public record Projection(List<Form> forms){}
    public record Form(String nodeId,String operationId,List<FormField> fields){}
    public record FormField(String name,String type,boolean required,String description,EditableValue value){}
    public static Projection project(SemanticModel model,JobGraph graph){
        return new Projection(graph.nodes().stream().filter(n->n.kind().equals("task")).flatMap(n->model.operation(n.symbol()).stream().map(o->{
            // When a block repeats a field, the first occurrence supplies the value.
            var t=(JobSyntax.Task)model.symbols().get(n.symbol()).declaration();return new Form(n.id(),o.id(),o.fields().stream().map(f->new FormField(f.name(),f.type(),
                    f.required(),f.description(),t.fields().stream().filter(x->x.name().text().equals(f.name())).map(x->x.value().value()).findFirst().orElse(null))).toList());
        })).toList());}
}
