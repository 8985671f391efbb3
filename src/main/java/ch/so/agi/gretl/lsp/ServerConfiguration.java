/*
 * Holds the folder names that workspace scans skip and decodes them from the client settings
 * object.
 */
package ch.so.agi.gretl.lsp;

import com.google.gson.*;
import java.util.List;

/** The folder names a scan skips. */
record ServerConfiguration(List<String> excludedFolders){
    static ServerConfiguration defaults(){return new ServerConfiguration(List.of(".git","build","node_modules"));}
    static ServerConfiguration decode(JsonElement settings,ServerConfiguration previous){
        // Accepts either gretl.excludedFolders or a bare array under gretl; a missing or null
        // value keeps the previous configuration.
        var g=settings instanceof JsonObject o?o.get("gretl"):null;if(g==null||g.isJsonNull())return previous;
        var e=g instanceof JsonObject o?o.get("excludedFolders"):g;if(e==null||e.isJsonNull())return previous;
        var a=e instanceof JsonArray x?x.asList():null;
        // More than 64 names, a non-string entry, or a name containing a slash or backslash
        // rejects the whole update.
        if(a==null||a.size()>64||a.stream().anyMatch(x->!(x instanceof JsonPrimitive p&&p.isString())||!x.getAsString().matches("[^/\\\\]*")))
            throw new IllegalArgumentException("CONFIGURATION_INVALID");
        return new ServerConfiguration(a.stream().map(JsonElement::getAsString).toList());
    }
}
