/*
 * Gson factory that routes every EditableValue subtype through the Value adapter: writing converts
 * the value with value, and reading parses a Value and calls core. Values nest, so value recurses
 * through lists and maps.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.lsp.GretlProtocol.*;
import ch.so.agi.gretl.tooling.edit.EditableValue;
import ch.so.agi.gretl.tooling.edit.EditableValue.*;
import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.*;
import java.io.IOException;
import java.math.*;
import java.util.*;

/** Writes EditableValues as GretlProtocol.Value and reads them back through Value.core(). */
public final class ToolingWireAdapter implements TypeAdapterFactory {
    @SuppressWarnings("unchecked") public <T> TypeAdapter<T> create(Gson g,TypeToken<T> t){
        if(!EditableValue.class.isAssignableFrom(t.getRawType())) return null;var w=g.getAdapter(Value.class);
        return (TypeAdapter<T>)new TypeAdapter<EditableValue>(){
            public void write(JsonWriter o,EditableValue v) throws IOException{w.write(o,value(v));}
            public EditableValue read(JsonReader i) throws IOException{return w.read(i).core();}}.nullSafe();}
    static Value value(EditableValue v){
        // k is the simple class name and becomes the kind of every reference variant.
        var k=v.getClass().getSimpleName();return switch(v){
            // Decimals use toPlainString, so 1E+3 is sent as 1000; integral and boolean literals
            // keep their class name as the kind, so Long 5 becomes kind Long with text 5; any
            // other literal type fails with EDIT_VALUE_KIND.
            case Literal(Object o)->switch(o){case null->v("Null",null);case String s->v("Text",s);case BigDecimal d->v("Decimal",d.toPlainString());
                case Boolean _,Integer _,Long _,BigInteger _->v(o.getClass().getSimpleName(),""+o);default->throw new IllegalArgumentException("EDIT_VALUE_KIND");};
            case Sequence(var i)->new Value("List",null,i.stream().map(ToolingWireAdapter::value).toList(),null,null,null);
            // A LinkedHashMap keeps the mapping's iteration order on the wire.
            case Mapping(var m)->{var e=new LinkedHashMap<String,Value>();m.forEach((x,y)->e.put(x,value(y)));yield new Value("Map",null,null,e,null,null);}
            case ParameterRef(var p)->new Value(k,null,null,null,new SymbolKey(p.namespace().name(),p.qualifiedName()),null);
            // A result field reference reuses the parameter's symbol key and adds the field name.
            case ResultFieldRef(var p,var f)->new Value(k,null,null,null,value(new ParameterRef(p)).symbol(),f);
            case JobFileRef(var s)->v(k,s);case WorkPathRef(var s)->v(k,s);case SecretAliasRef(var s)->v(k,s);};}
    private static Value v(String k,String s){return new Value(k,s,null,null,null,null);}
}
