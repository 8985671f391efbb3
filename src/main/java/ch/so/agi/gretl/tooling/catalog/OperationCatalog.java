/*
 * Describes the operations a task can invoke, each with typed input fields and outputs, plus the
 * Result that reports whether a catalog loaded and, if not, why.
 */
package ch.so.agi.gretl.tooling.catalog;

import java.util.*;

/** The operations a task can invoke. */
public record OperationCatalog(String catalogId,int schemaVersion,List<Operation> operations){
    public record Operation(String id,String description,List<Field> fields,List<Field> outputs){}
    public record Field(String name,String type,boolean required,String description){}
    public record Result(String state,Optional<OperationCatalog> catalog,List<String> notices){}
    /**
     * Linear search; with duplicate ids the first operation wins.
     */
    public Optional<Operation> operation(String id){return operations.stream().filter(o->o.id().equals(id)).findFirst();}
}
