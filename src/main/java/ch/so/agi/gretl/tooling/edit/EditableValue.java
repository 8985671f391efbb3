/*
 * Lists every kind of value that parsing yields and that edits write back: plain literals, lists
 * and keyed maps of nested values, and references to parameters, task result fields, job files,
 * work paths and secret aliases.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.SemanticModel.SymbolId;
import java.util.*;

/** A value of the job language. */
public sealed interface EditableValue {
    /**
     * Holds a String, Boolean, null or a number; Long and BigInteger values are written back with
     * an L or G suffix.
     */
    record Literal(Object value) implements EditableValue {}
    record Sequence(List<EditableValue> items) implements EditableValue {}
    record Mapping(Map<String,EditableValue> entries) implements EditableValue {}
    record ParameterRef(SymbolId parameter) implements EditableValue {}
    record ResultFieldRef(SymbolId producer,String field) implements EditableValue {}
    record JobFileRef(String path) implements EditableValue {}
    record WorkPathRef(String path) implements EditableValue {}
    record SecretAliasRef(String alias) implements EditableValue {}
}
