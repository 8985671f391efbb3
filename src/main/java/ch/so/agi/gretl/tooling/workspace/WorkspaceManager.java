/*
 * Tracks which sources belong to each job.groovy entry and bundles an entry's sources with the
 * catalog and ownership into a capture for analysis. scan walks the workspace roots for entries,
 * reads each entry's sources and inverts that into an owner list per source; capture reuses those
 * reads. Each source view comes from the editor's open buffer when there is one, otherwise from
 * the disk function.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.semantic.*;
import java.io.IOException;
import java.net.URI;
import java.nio.file.*;
import java.nio.file.attribute.*;
import java.util.*;
import java.util.function.Function;
import static java.nio.file.FileVisitResult.*;

/** Finds projects, maps sources to their entries, captures a project. */
public final class WorkspaceManager {
    public record WorkspaceCapture(UUID serverInstance,long generation,Project project,CatalogState catalog,Ownership ownership){}
    public record Project(URI id,URI entry,Sources sources){} public record Sources(Map<URI,SourceView> versions){}
    public record CatalogState(OperationCatalog.Result result){} public record Ownership(long generation,Map<URI,List<URI>> owners,boolean complete){}
    private final Function<URI,SourceView> view;/** the last scan's sources of each entry */private final Map<URI,Map<URI,SourceView>> scanned=new HashMap<>();private final CatalogState catalog;
    private final UUID instance=UUID.randomUUID();private long generation;private Ownership ownership=new Ownership(0,Map.of(),false);
    public WorkspaceManager(DocumentStore store,Function<URI,SourceView> disk,OperationCatalog.Result catalog){this.catalog=new CatalogState(catalog);
        view=id->store.buffer(id).map(b->new SourceView(id,b.text(),new SourceView.Stamp(b.text().sha256(),b.version(),b.writable()),b.incarnation(),null))
                .orElseGet(()->disk.apply(id));}
    public Ownership scan(List<URI> roots,List<String> excluded,Set<URI> extra){var es=new TreeSet<URI>();var o=new TreeMap<URI,List<URI>>();
        var w=new SimpleFileVisitor<Path>(){Path root;int n;boolean cut;
            public FileVisitResult preVisitDirectory(Path d,BasicFileAttributes a){return !d.equals(root)&&excluded.contains(""+d.getFileName())
                    ? SKIP_SUBTREE:visitFile(d,a);}
            public FileVisitResult visitFile(Path f,BasicFileAttributes a){var j=a.isRegularFile()&&f.endsWith("job.groovy");
                // One visitor serves all roots, so the 4096-entry count, directories included, is
                // shared and once passed every later root stops at its first entry; finding a job
                // when 256 are already collected also stops. Any stop or unreadable entry marks
                // ownership incomplete.
                if(++n>4096||j&&es.size()>=256){cut=true;return TERMINATE;} if(j) es.add(DocumentStore.fileUri(f));return CONTINUE;}
            public FileVisitResult visitFileFailed(Path f,IOException e){cut=true;return CONTINUE;}};
        for(var r:roots) try{Files.walkFileTree(w.root=Path.of(r),w);}catch(Exception e){w.cut=true;}
        // Entries are kept sorted, so each source's owner list follows URI order; the ownership
        // generation advances only when the owner map differs from the previous one.
        scanned.clear();es.addAll(extra);for(var e:es) for(var s:scanned.computeIfAbsent(e,this::read).keySet()) o.computeIfAbsent(s,k->new ArrayList<>()).add(e);
        return ownership=new Ownership(ownership.generation()+(o.equals(ownership.owners())?0:1),o,!w.cut);
    }
    public WorkspaceCapture capture(URI entry){
        // The capture generation rises on every call, apart from the ownership generation; the
        // entry's sources come from the last scan's reads and are read here only when that scan
        // did not cover the entry.
        return new WorkspaceCapture(instance,++generation,new Project(SemanticModel.resolve(entry,"."),entry,new Sources(scanned.computeIfAbsent(entry,this::read))),catalog,ownership);
    }
    private Map<URI,SourceView> read(URI e){
        // settings.gretl beside the entry is read first and dropped when missing; includes,
        // resolved against the entry rather than the including file, are read breadth first and
        // parsed in turn, and resources are added last without parsing.
        var m=new LinkedHashMap<URI,SourceView>();var rs=new ArrayList<URI>();var q=new ArrayList<>(Arrays.asList(at(e,"settings.gretl"),e));
        for(int i=0;i<q.size();i++){var u=q.get(i);if(u==null||m.containsKey(u)) continue;
            var v=view.apply(u);if(i==0&&"SOURCE_MISSING".equals(v.unavailableCode())) continue;m.put(u,v);
            if(v.text()!=null&&SemanticModel.parsed(u)){var d=JobSyntax.parse(u,v.text().text());
                d.includes().forEach(p->q.add(at(e,p.text())));d.resources().forEach(p->rs.add(at(e,p.text())));}}
        for(var r:rs) if(r!=null) m.computeIfAbsent(r,view);return m;
    }
    private static URI at(URI e,String p){try{return SemanticModel.resolve(e,p);}catch(Exception x){return null;}}
}
