/*
 * Loads catalog.json from the classpath next to this class with Gson and wraps it as a LOADED or
 * UNAVAILABLE OperationCatalog.Result.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import com.google.gson.Gson;
import java.io.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/** The bundled catalog.json; missing or broken: UNAVAILABLE with a notice. */
public final class BundledCatalog {
    private BundledCatalog(){}
    public static OperationCatalog.Result load(){
        try(var in=BundledCatalog.class.getResourceAsStream("catalog.json")){if(in==null) return none("CATALOG_MISSING");
            var c=new Gson().fromJson(new InputStreamReader(in,UTF_8),OperationCatalog.class);
            if(c.schemaVersion()!=1) return none("CATALOG_SCHEMA_MISMATCH");
            // List.of rejects null elements, so this loop throws for any missing catalog id,
            // operation id, field name or type, and the catch turns that into CATALOG_INVALID; an
            // empty file also lands there, because fromJson then yields null.
            for(var o:c.operations()){List.of(c.catalogId(),o.id());for(var l:List.of(o.fields(),o.outputs())) for(var f:l) List.of(f.name(),f.type());}
            return new OperationCatalog.Result("LOADED",Optional.of(c),List.of());
        }catch(Exception e){return none("CATALOG_INVALID");}
    }
    private static OperationCatalog.Result none(String c){return new OperationCatalog.Result("UNAVAILABLE",Optional.empty(),List.of(c));}
}
