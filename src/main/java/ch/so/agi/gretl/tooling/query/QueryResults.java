/*
 * Groups the records that LanguageQueries returns, each pairing its data with the source anchors
 * an editor shows or replaces.
 */
package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.edit.*;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.SymbolId;
import ch.so.agi.gretl.tooling.source.SourceAnchor;
import java.net.URI;
import java.util.List;

/** The results of language queries, free of lsp4j; kinds are words such as task or field. */
public final class QueryResults {
    private QueryResults(){}
    /**
     * complete sets insertText to the label, and replace runs from the start of the typed prefix
     * to the cursor.
     */
    public record Proposal(String label,String kind,String detail,String insertText,SourceAnchor replace){}
    public record HoverInfo(String title,String body,SourceAnchor anchor){}
    /**
     * signatureHelp caps activeParameter at 4, the last entry of parameters.
     */
    public record SignatureInfo(String label,String documentation,List<String> parameters,Integer activeParameter){}
    public record ReferenceSet(SymbolId symbol,List<SourceAnchor> locations){}
    public record OutlineNode(String name,String kind,SourceAnchor range,SourceAnchor selection,List<OutlineNode> children){}
    public record Link(SourceAnchor anchor,URI target){}
    public record Fold(SourceAnchor anchor,String kind){}
    /**
     * placeholder is the qualified name; capability is refused when any use lies in a source that
     * cannot be edited.
     */
    public record RenamePreparation(EditCapability capability,SourceAnchor anchor,String placeholder,SymbolId target){}
    public record DiagnosticId(String code,SourceAnchor anchor){}
    public record FixProposal(String title,SemanticEditIntent intent){}
}
