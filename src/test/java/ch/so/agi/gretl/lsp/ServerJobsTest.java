/*
 * Drives the server over LSP with a Harness per test, each in its own temporary folder, covering
 * lifecycle, diagnostics, workspace tracking, editor queries, semantic edits, the graph and
 * include contexts. project() builds a shared fixture: a job including common.gretl, which
 * declares importData, plus an empty t.sql. Expected positions are zero-based line:character pairs
 * into the texts written here.
 */
package ch.so.agi.gretl.lsp;

import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.gretl.tooling.source.SourceText;
import java.io.*;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's jobs, run over LSP. */
class ServerJobsTest {
    static final String V="{protocolVersion:1,",J="job.groovy",C="common.gretl",JOB="""
            apply from: 'common.gretl'
            defaultTasks 'publish'
            parameter 'dbUri', type: 'Text'
            task transform(type: SqlExecutor) {
                dependsOn importData
                finalizedBy cleanup
                database = [dbUri]
                sqlFiles = [file('t.sql')]
                sqlParameters = [dataset: importData.dataset]
            }
            task cleanup {
                bogus = 1
            }
            task publish {
                dependsOn transform
            }
            """;
    @TempDir Path root;

    Harness project() throws Exception {
        var h=new Harness(root,null);h.write(C,"task importData(type: Ili2pgImport) {\n    database = [dbUri]\n    dataFile = file('t.sql')\n}\n");
        // Waiting for exactly one diagnostic, the untyped cleanup task's unknown field, shows the
        // include resolved and analysis finished before a test queries.
        h.write("t.sql","");h.open(J,"gretl",JOB);h.expect(J,"UNKNOWN_FIELD 11:4");return h;
    }

    @Test void startAndLifecycle() throws Exception {
        // Starting the launcher without arguments must exit with status 2 and print a usage text;
        // an oversized Content-Length on a closed stream must end the server with 1.
        var usage=new ProcessBuilder(ProcessHandle.current().info().command().get(),"-cp",System.getProperty("java.class.path"),GretlServerLauncher.class.getName()).start();
        assertEquals(2,usage.waitFor());assertTrue(new String(usage.getErrorStream().readAllBytes()).startsWith("Usage"));
        assertEquals(1,GretlServerLauncher.launchStdio(new ByteArrayInputStream("Content-Length: 99999999\r\n\r\n".getBytes()),OutputStream.nullOutputStream()).get(20,TimeUnit.SECONDS));
        var h=new Harness(root,null);assertEquals("2 true",h.call("initialize","{capabilities:{}}","capabilities.textDocumentSync","capabilities.renameProvider.prepareProvider"));
        // Exit after shutdown ends with 0, exit without shutdown with 1.
        h.call("shutdown","null");h.send("exit","null");assertEquals(0,h.exit.get(20,TimeUnit.SECONDS));
        h=new Harness(root,null);h.send("exit","null");assertEquals(1,h.exit.get(20,TimeUnit.SECONDS));
    }

    @Test void documentSyncPublishesDiagnostics() throws Exception {
        var h=new Harness(root,null);String text="task a(type: Nope) {\n}\ntask b(type: SqlExecutor) {\n    dependsOn missing\n}\ntask c {\n    x = = 1\n}\n",doc=h.doc(J);
        h.open(J,"gretl",text);h.expect(J,"MISSING_FIELD 2:5","MISSING_FIELD 2:5","SYNTAX 6:8","UNKNOWN_OPERATION 0:13","UNRESOLVED_REFERENCE 3:14");
        h.await("gretl/analysisReady","\"sha256\":\""+new SourceText(text).sha256()+"\",\"version\":1");
        // Deleting characters 6 to 8 of "    x = = 1" leaves "    x = 1", which parses, so the
        // action's field x is now reported as unknown.
        h.send("textDocument/didChange",doc.replace("'}","',version:2}")+",contentChanges:[{range:{start:{line:6,character:6},end:{line:6,character:8}},text:''}]}");
        h.expect(J,"MISSING_FIELD 2:5","MISSING_FIELD 2:5","UNKNOWN_FIELD 6:4","UNKNOWN_OPERATION 0:13","UNRESOLVED_REFERENCE 3:14");
        // A change without a range replaces the whole text, and the empty job has no diagnostics.
        h.send("textDocument/didChange",doc.replace("'}","',version:3}")+",contentChanges:[{text:''}]}");h.expect(J);
        h.send("textDocument/didSave",doc+"}");h.await("gretl/analysisReady","");
        h.send("textDocument/didClose",doc+"}");h.expect(J);
        h.open("notes.txt","plaintext","");h.log("DOCUMENT_NOT_SELECTED");
    }

    @Test void workspaceFollowsDiskFoldersAndSettings() throws Exception {
        var h=new Harness(root,null);h.write(C,"task a {\n}");h.write("old/job.groovy","task o {\n    x = file('n.sql')\n}");h.write("old/n.sql","");
        h.open(J,"gretl","apply from: 'common.gretl'\ntask b {\n    dependsOn a\n}");h.expect(J);
        // Writing the included file on disk, with no watched-files event, is enough for the job to
        // be reported again.
        h.write(C,"task z {\n}");h.expect(J,"UNRESOLVED_REFERENCE 2:14");
        h.write(C,"task a {\n}");h.send("workspace/didChangeWatchedFiles","{changes:[{uri:'"+h.uri(C)+"',type:2}]}");h.expect(J);
        // n.sql is a resource of old/job.groovy, so it is analyzed and gets an empty diagnostics
        // list.
        h.open("old/n.sql","plaintext","");h.expect("old/n.sql");
        // Excluding old drops its entry; a folder name containing a slash is rejected, and a
        // workspace root that is a symbolic link is refused.
        h.send("workspace/didChangeConfiguration","{settings:{gretl:{excludedFolders:['old']}}}");h.open("old/m.sql","plaintext","");h.log("DOCUMENT_NOT_SELECTED");
        h.send("workspace/didChangeConfiguration","{settings:{gretl:{excludedFolders:['a/b']}}}");h.log("CONFIGURATION_INVALID");
        Files.createSymbolicLink(root.resolve("link"),root.resolve("old"));
        h.send("workspace/didChangeWorkspaceFolders","{event:{added:[{uri:'"+h.uri("link")+"',name:'l'}],removed:[]}}");h.log("WORKSPACE_ROOT_UNSAFE");
    }

    @Test void editorQueries() throws Exception {
        var h=project();String job=h.doc(J)+"}",at=h.at(J,4,16)+"}";
        assertEquals("importData",h.call("textDocument/completion",h.at(J,4,15)+"}","0.label"));
        assertEquals("1",h.call("textDocument/signatureHelp",h.at(J,2,20)+"}","activeParameter"));
        assertTrue(h.call("textDocument/hover",at,"contents.value").contains("Ili2pgImport"));
        assertEquals(h.uri(C)+" 0",h.call("textDocument/definition",at,"0.uri","0.range.start.line"));
        // 6:17 lies inside dbUri; with the declaration, its three sites are the declaration,
        // transform's database and importData's database in common.gretl, counted by uri keys.
        assertEquals(3,h.call("textDocument/references",h.at(J,6,17)+",context:{includeDeclaration:true}}","").split("uri").length-1);
        assertEquals("dbUri transform sqlFiles",h.call("textDocument/documentSymbol",job,"0.name","1.name","1.children.1.name"));
        assertEquals(h.uri(C)+" "+h.uri("t.sql"),h.call("textDocument/documentLink",job,"0.target","1.target"));
        assertEquals("3 9 region",h.call("textDocument/foldingRange",job,"0.startLine","0.endLine","0.kind"));
    }

    @Test void semanticEdits() throws Exception {
        var h=project();String job=h.uri(J),edit=V+"documentId:'"+job+"',intent:",validate=V+"planId:'";
        var added=h.call("gretl/edit",edit+"{kind:'AddDependency',producer:{namespace:'TASK',qualifiedName:'importData'},target:{namespace:'ACTION',qualifiedName:'publish'},edgeKind:'MUST_RUN_AFTER'}}",
                "planId","edit.changes").split(" ",2);
        assertTrue(added[1].contains("15,\"character\":0}},\"newText\":\"    mustRunAfter importData\\n"),added[1]);
        assertEquals("EDIT_NAME_TAKEN",h.call("gretl/edit",edit+"{kind:'AddTask',insertionOffset:0,name:'transform',operationId:'SqlExecutor'}}","capability.reasons.0.code"));
        assertEquals("EDIT_INTENT_KIND",h.call("gretl/edit",edit+"{kind:'Bogus'}}"));
        assertEquals("true",h.call("gretl/validateEdit",validate+added[0]+"'}","current"));
        var changes=h.call("textDocument/rename",h.at(J,4,16)+",newName:'load'}","changes");
        // Renaming importData reaches common.gretl and three sites: the declaration, dependsOn and
        // the importData.dataset result reference.
        assertTrue(changes.contains(h.uri(C)));assertEquals(3,changes.split("load").length-1);
        assertEquals("Remove field bogus",h.call("textDocument/codeAction",h.doc(J)+",range:{start:{line:11,character:4},end:{line:11,character:5}},context:{diagnostics:[]}}","0.title"));
        h.send("textDocument/didChange",h.doc(J).replace("'}","',version:2}")+",contentChanges:[{text:''}]}");h.expect(J);
        // Emptying the job changes its text, so the plan made before now reports the source as
        // changed.
        assertEquals("SOURCE_CHANGED:"+job,h.call("gretl/validateEdit",validate+added[0]+"'}","reasons.0"));
    }

    @Test void graphNavigationAndCatalog() throws Exception {
        var h=project();String job=h.uri(J),ask=V+"documentId:'"+job+"'";
        assertEquals("LOADED CATALOG_SCHEMA_MISMATCH",h.call("gretl/catalog",V+"catalogSchemaVersion:1}","state")+" "+h.call("gretl/catalog",V+"catalogSchemaVersion:2}"));
        // The preview runs from the default target publish back through transform to importData,
        // with finalizedBy cleanup listed apart; the first edge comes from transform's reference
        // to importData.
        assertEquals("COMPLETE TASK:importData TASK:transform DEPENDS_ON [\"importData\",\"transform\",\"publish\"] [\"cleanup\"] List",h.call("gretl/graph",ask+",previewTargets:[]}","payload.status",
                "payload.edges.0.from","payload.edges.0.to","payload.edges.0.kind","payload.preview.order","payload.preview.cleanup","payload.forms.forms.0.fields.1.value.kind"));
        assertEquals("TASK:importData",h.call("gretl/graph",ask+",requestedSources:['"+job+"'],includeInnerInvocations:true}","payload.nodes.3.id"));
        assertEquals(h.uri(C)+" NAVIGATION_TARGET",h.call("gretl/navigate",ask+",elementId:'TASK:importData'}","location.uri")+" "+h.call("gretl/navigate",ask+"}"));
    }

    @Test void includeToolingSelectsContextsAndConfirmsMembership() throws Exception {
        // common.gretl is included by both a and b, but only a declares onlyA, so shared's
        // dependency resolves in a's context and not in b's.
        var h=new Harness(root,"{includeToolingVersion:1}");String shared="task shared {\n    dependsOn onlyA\n}\n",common=h.uri(C);
        String ask=V+"includeToolingVersion:1,documentId:'"+common+"'",edit=V+"documentId:'"+common+"',intent:{kind:'DeleteTask',target:{namespace:'ACTION',qualifiedName:'shared'}}}";
        h.write("a/job.groovy","apply from: '../common.gretl'\ntask onlyA {\n}");h.write("b/job.groovy","apply from: '../common.gretl'");h.open(C,"gretl",shared);
        // Opening the shared include announces its owners, and its first analysis shows no errors.
        var changed=h.await("gretl/sourceMembershipChanged","b/job.groovy");h.expect(C);
        var contexts=h.call("gretl/sourceContexts",ask+"}","incarnation","ownerGeneration","selectionRequired","contexts.0.role","contexts.1.role").split(" ",3);
        assertEquals("true INCLUDE INCLUDE",contexts[2]);
        h.call("gretl/selectSourceContext",ask+",contextToken:'"+h.uri("b/job.groovy")+"',incarnation:'"+contexts[0]+"',ownerGeneration:'"+contexts[1]+"'}");
        // With b selected the reference to onlyA fails, and edits stay blocked until membership is
        // confirmed.
        h.expect(C,"UNRESOLVED_REFERENCE 1:14");assertEquals("MEMBERSHIP_UNCONFIRMED",h.call("gretl/edit",edit));
        // Confirmation quotes the notification's ownerGeneration and syncToken and the open
        // buffer's version and hash; after it the edit is allowed.
        assertEquals("true ALLOWED",h.call("gretl/confirmSourceMembership",ask+",ownerGeneration:"+changed.get("ownerGeneration")+",syncToken:"+changed.get("syncToken")
                +",buffers:[{documentId:'"+common+"',version:1,sha256:'"+new SourceText(shared).sha256()+"'}]}","current")+" "+h.call("gretl/edit",edit,"capability.state"));
    }
}
