/*
 * Gson factory that writes and reads this code base's enums by name(), and returns null for other
 * types so that Gson's other factories handle them. Reading an unknown name fails as
 * ENUM_NAME_UNKNOWN, and nullSafe maps JSON null in both directions.
 */
package ch.so.agi.gretl.lsp;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.*;
import java.io.IOException;

/** Writes and reads the enums of ch.so.agi.gretl by their exact name. */
public final class ToolingEnumAdapter implements TypeAdapterFactory {
    @SuppressWarnings({"unchecked","rawtypes"}) public <T> TypeAdapter<T> create(Gson gson,TypeToken<T> type){
        Class c=type.getRawType();if(!c.isEnum()||!c.getName().startsWith("ch.so.agi.gretl")) return null;
        return (TypeAdapter) new TypeAdapter<Enum>(){
            public void write(JsonWriter out,Enum v) throws IOException {out.value(v.name());}
            public Enum read(JsonReader in) throws IOException {
                try{return Enum.valueOf(c,in.nextString());}catch(IllegalArgumentException e){throw new JsonSyntaxException("ENUM_NAME_UNKNOWN",e);}
            }
        }.nullSafe();
    }
}
