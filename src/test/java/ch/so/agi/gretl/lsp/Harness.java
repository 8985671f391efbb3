/*
 * Runs the language server in-process over two 1 MiB pipes and speaks LSP to it for the tests. A
 * daemon thread splits the server's framed output into server-sent messages in inbox and responses
 * in answers; call and await take from these queues with 20-second timeouts. The constructor sends
 * initialize with the temporary folder as the only workspace folder, then initialized.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import com.google.gson.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

/** The server started by launchStdio on pipes, spoken to in framed JSON-RPC as an editor does. */
final class Harness {
    final Path root;final CompletableFuture<Integer> exit;final OutputStream out;final BlockingQueue<JsonObject> inbox=new LinkedBlockingQueue<>(),answers=new LinkedBlockingQueue<>();

    Harness(Path root,String options) throws Exception {
        this.root=root;var serverIn=new PipedInputStream(1<<20);var clientIn=new PipedInputStream(1<<20);out=new PipedOutputStream(serverIn);
        exit=GretlServerLauncher.launchStdio(serverIn,new PipedOutputStream(clientIn));
        // Header lines set the body length and the blank line ends the header; once the stream
        // closes, reading fails and the thread ends quietly.
        Thread.ofPlatform().daemon().start(()->{try(var in=new DataInputStream(clientIn)){for(int n=0;;){
            String line=in.readLine();if(line.startsWith("Content-Length:")) n=Integer.parseInt(line.substring(15).trim());if(!line.isEmpty()) continue;
            var m=JsonParser.parseString(new String(in.readNBytes(n),"UTF-8")).getAsJsonObject();
            (m.has("method")?inbox:answers).add(m);}}catch(Exception ended){}});
        call("initialize","{workspaceFolders:[{uri:'"+root.toUri()+"',name:'ws'}],initializationOptions:"+options+",capabilities:{workspace:{workspaceEdit:{}},"
                +"textDocument:{hover:{contentFormat:['markdown']},documentSymbol:{hierarchicalDocumentSymbolSupport:true},codeAction:{codeActionLiteralSupport:{}}}}}");send("initialized","{}");
    }
    void send(String method,String params) throws IOException {
        // Params are written in Gson's lenient syntax, with single quotes and bare keys, and
        // re-serialized as strict JSON; the lock keeps each header and body together.
        byte[] body=JsonParser.parseString("{jsonrpc:'2.0',method:'"+method+"',params:"+params+"}").toString().getBytes("UTF-8");
        synchronized(out){out.write(("Content-Length: "+body.length+"\r\n\r\n").getBytes());out.write(body);out.flush();}
    }
    /** The result at dotted paths joined by spaces, or the error code. */
    String call(String method,String params,String... paths) throws Exception {
        // The suffix injects an id member into the method string, so every request has id "1" and
        // answers are matched by order alone: only one call may be pending at a time.
        send(method+"',id:'1",params);var m=answers.poll(20,TimeUnit.SECONDS);if(m.has("error")) return m.getAsJsonObject("error").get("message").getAsString();return get(m.get("result"),paths);
    }
    static String get(JsonElement result,String... paths){
        var out=new StringJoiner(" ");for(String path:paths){var e=result;
            // Empty keys are skipped, so path "" yields the whole result, while "0.label" reads
            // the label of the first array element.
            for(String key:path.split("\\.")) if(!key.isEmpty()) e=key.matches("\\d+")?e.getAsJsonArray().get(Integer.parseInt(key)):e.getAsJsonObject().get(key);
            out.add(e.isJsonPrimitive()?e.getAsString():""+e);}
        return ""+out;
    }
    String uri(String file){return ""+DocumentStore.fileUri(root.resolve(file));}
    /**
     * These fragments leave the outer object open; callers append "}" or further members.
     */
    String doc(String file){return "{textDocument:{uri:'"+uri(file)+"'}";}
    String at(String file,int line,int character){return doc(file)+",position:{line:"+line+",character:"+character+"}";}
    void write(String file,String text) throws Exception {Files.createDirectories(root.resolve(file).getParent());Files.writeString(root.resolve(file),text);}
    void open(String file,String language,String text) throws Exception {
        write(file,text);send("textDocument/didOpen","{textDocument:{uri:'"+uri(file)+"',languageId:'"+language+"',version:1,text:"+new Gson().toJson(text)+"}}");
    }
    void log(String code) throws Exception {await("window/logMessage",code);}
    JsonObject await(String method,String part) throws Exception {
        // Messages that do not match are consumed and lost, so waits must follow the order in
        // which the server sends.
        for(JsonObject o;(o=inbox.poll(20,TimeUnit.SECONDS))!=null;) if(o.get("method").getAsString().equals(method)&&o.toString().contains(part)) return o.getAsJsonObject("params");
        throw new AssertionError("NO "+method);
    }
    /** Waits until a file's diagnostics are these "CODE line:character". */
    void expect(String file,String... codes) throws Exception {
        // Codes must be passed already sorted; publications that differ are skipped until one
        // matches or a wait times out.
        while(!await("textDocument/publishDiagnostics",uri(file)).getAsJsonArray("diagnostics").asList().stream().map(d->get(d,"code","range.start.line")+":"+get(d,"range.start.character"))
                .sorted().toList().equals(List.of(codes)));
    }
}
