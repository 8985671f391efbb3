/*
 * Describes edits by meaning rather than by text: new tasks, actions and parameters placed at an
 * offset of a document; changes to the fields, options and dependencies of a named symbol;
 * renames, deletions; and the default target list.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.PlanSemantics.EdgeKind;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.SymbolId;
import java.net.URI;
import java.util.*;

/** What an edit means; the planner turns it into text edits. */
public sealed interface SemanticEditIntent {
    /**
     * Not an intent itself. A null type, description or defaultValue is left out of the written
     * declaration, while required is always written.
     */
    record ParameterDeclaration(String name,String description,String type,boolean required,EditableValue defaultValue){}
    /**
     * insertionOffset must start a line and lie outside every statement and comment, and each
     * field key must name a field of the operation.
     */
    record AddTask(URI document,int insertionOffset,String name,String operationId,Map<String,EditableValue> fields) implements SemanticEditIntent {}
    record AddAction(URI document,int insertionOffset,String name) implements SemanticEditIntent {}
    record AddParameter(URI document,int insertionOffset,ParameterDeclaration parameter) implements SemanticEditIntent {}
    record SetField(SymbolId target,String field,EditableValue value) implements SemanticEditIntent {}
    record RemoveField(SymbolId target,String field) implements SemanticEditIntent {}
    record SetTaskOption(SymbolId target,String option,EditableValue value) implements SemanticEditIntent {}
    /**
     * The producer's name is written into the target's block under the keyword of kind.
     */
    record AddDependency(SymbolId producer,SymbolId target,EdgeKind kind) implements SemanticEditIntent {}
    record RemoveDependency(SymbolId producer,SymbolId target,EdgeKind kind) implements SemanticEditIntent {}
    /**
     * Sets the target's field to a reference of the form producer.outputField.
     */
    record BindResult(SymbolId producer,String outputField,SymbolId target,String field) implements SemanticEditIntent {}
    record RenameSymbol(SymbolId target,String newName) implements SemanticEditIntent {}
    record DeleteTask(SymbolId target) implements SemanticEditIntent {}
    /**
     * An empty target list removes the document's defaultTasks line instead of writing an empty
     * one.
     */
    record SetDefaults(URI document,List<SymbolId> targets) implements SemanticEditIntent {}
}
