/*
 * Serves LSP text-document traffic for the language server. Open, change, close and save
 * notifications run through server.notification, update the workspace document store, and then
 * signal a change. Each query request runs through server.query or server.physicalQuery against an
 * analysis snapshot. It builds a QueryContext from that snapshot, the document URI and the cursor
 * offset, asks LanguageQueries for protocol-neutral results, and converts them with an
 * LspQueryMapper built on the same snapshot. Results whose anchors cannot be mapped to an LSP
 * range are dropped rather than failing the request. The edit requests (prepareRename, rename,
 * codeAction) first call ensureEdits and requireMembershipReady, and fail when a plan targets
 * something that is not writable.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.EditStyle;
import ch.so.agi.gretl.tooling.edit.PlannedEdit;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.edit.SemanticEditPlanner;
import ch.so.agi.gretl.tooling.query.LanguageQueries;
import ch.so.agi.gretl.tooling.query.QueryContext;
import ch.so.agi.gretl.tooling.query.QueryResults;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.source.TextPosition;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentLinkParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.ParameterInformation;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior;
import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.SignatureInformation;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.Either3;
import org.eclipse.lsp4j.services.TextDocumentService;

final class GretlTextDocumentService implements TextDocumentService {
    private final GretlLanguageServer server;
    /**
     * One LanguageQueries instance is shared by every request this service handles.
     */
    private final LanguageQueries queries = new LanguageQueries();
    GretlTextDocumentService(GretlLanguageServer server) { this.server = server; }
    /**
     * Builds a query context at the cursor, with the offset taken from mapping the LSP line and
     * character through an LspQueryMapper. The application id is resolved from the workspace
     * source contexts only when tooling is included and at least one context exists for the
     * document. Otherwise it is the application that a plain offset-zero QueryContext picks for
     * itself.
     */
    private QueryContext context(AnalysisSnapshot snapshot, String uri, Position position) {
        URI id = URI.create(uri);
        return new QueryContext(snapshot, id,
                new LspQueryMapper(snapshot).offset(id, position),
                server.workspace().includeTooling && !server.workspace().sourceContexts.contextsFor(snapshot.analysis().capture(), id).contexts().isEmpty()
                        ? server.workspace().sourceContexts.resolveForQuery(snapshot.analysis().capture(), id, null).application().id()
                        : new QueryContext(snapshot, id, 0).application());
    }

    /**
     * Offset-zero context for whole-document queries. Unlike context, it resolves an application
     * only when the source contexts have a selected token, not merely when some context exists.
     */
    private QueryContext physicalContext(AnalysisSnapshot snapshot, String uri) {
        URI id = URI.create(uri);
        var capture = snapshot.analysis().capture();
        if (server.workspace().includeTooling
                && server.workspace().sourceContexts.contextsFor(capture, id).selectedToken() != null) {
            return new QueryContext(snapshot, id, 0,
                    server.workspace().sourceContexts.resolveForQuery(capture, id, null).application().id());
        }
        return new QueryContext(snapshot, id, 0);
    }
    @Override public void didOpen(DidOpenTextDocumentParams params) {
        server.notification(() -> {
            TextDocumentItem document = params.getTextDocument();
            URI id = server.workspace().document(document.getUri());
            // A document that is not already a workspace member is accepted only if its language
            // id is one of the three listed or its path ends in settings.gretl or job.groovy.
            // Anything else fails the notification with DOCUMENT_NOT_SELECTED, and nothing is
            // stored.
            if(!server.workspace().knownMember(id)&&
                    !Set.of("gretl-runtime","gretl","sql").contains(document.getLanguageId())&&
                    !id.getPath().endsWith("/settings.gretl")&&!id.getPath().endsWith("/job.groovy"))
                throw new IllegalArgumentException("DOCUMENT_NOT_SELECTED");
            // The backing host repository is chosen from the document and the workspace root that
            // contains it.
            server.workspace().documents.open(id,document.getLanguageId(),document.getVersion(),
                    document.getText(),LspHostSourceRepository.writable(id,server.workspace().rootFor(id)));
            // Signalled only after the store holds the new text, so whatever reacts to the change
            // sees it.
            server.workspace().changed();
        });
    }
    @Override public void didChange(DidChangeTextDocumentParams params) {
        server.notification(() -> {
            // More than 256 content changes in one notification are rejected before any is
            // applied, so the document keeps its prior text and version.
            if(params.getContentChanges().size()>256) throw new IllegalArgumentException("CHANGE_LIMIT");
            // A change with no range replaces the whole text. Otherwise its LSP start and end
            // line/character become TextPositions. The list keeps client order, because each
            // ranged change refers to the text left by the ones before it.
            List<DocumentStore.TextChange> changes = params.getContentChanges().stream().map(change ->
                    change.getRange()==null? DocumentStore.TextChange.full(change.getText())
                            : new DocumentStore.TextChange(new TextPosition(change.getRange().getStart().getLine(),
                            change.getRange().getStart().getCharacter()),new TextPosition(change.getRange().getEnd().getLine(),
                            change.getRange().getEnd().getCharacter()),change.getText())).toList();
            server.workspace().documents.applyChanges(server.workspace().document(params.getTextDocument().getUri()),
                    params.getTextDocument().getVersion(),changes);
            server.workspace().changed();
        });
    }
    @Override public void didClose(DidCloseTextDocumentParams params) {
        server.notification(() -> {
            URI id = server.workspace().document(params.getTextDocument().getUri());
            server.workspace().documents.close(id); server.workspace().changed();
        });
    }
    /**
     * Saving does not alter the open buffer. It only reports the document as a changed source, the
     * same route that watched-file events take.
     */
    @Override public void didSave(DidSaveTextDocumentParams params) {
        server.notification(() -> server.workspace().sourcesChanged(Set.of(
                server.workspace().document(params.getTextDocument().getUri()))));
    }
    @Override public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        return server.query(params.getTextDocument().getUri(), (snapshot,cancel) -> {
            QueryContext context = context(snapshot,params.getTextDocument().getUri(),params.getPosition());
            LspQueryMapper mapper = new LspQueryMapper(snapshot);
            List<CompletionItem> items = queries.complete(context).stream().map(p-> mapper.completion(context.documentId(),p)).toList();
            // When the queries say the list is incomplete, the items are wrapped in a
            // CompletionList flagged incomplete, so the client asks again as typing continues.
            // Otherwise a bare list is returned.
            return queries.completionIncomplete(context)?Either.forRight(new CompletionList(true,items)):Either.forLeft(items);
        });
    }
    @Override public CompletableFuture<Hover> hover(HoverParams params) {
        // Null is the LSP answer for no hover and is returned when the query finds nothing at the
        // position.
        return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->queries.hover(context(snapshot,
                params.getTextDocument().getUri(),params.getPosition())).map(info->new LspQueryMapper(snapshot).hover(info,server.markdown())).orElse(null));
    }
    @Override public CompletableFuture<SignatureHelp> signatureHelp(SignatureHelpParams params) {
        return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
            var info=queries.signatureHelp(context(snapshot,params.getTextDocument().getUri(),params.getPosition()));
            // No signature at the cursor gives a null result instead of an empty SignatureHelp.
            if(info.isEmpty()) return null; var value=info.orElseThrow();
            SignatureInformation signature=new SignatureInformation(); signature.setLabel(value.label());
            signature.setDocumentation(value.documentation()); signature.setParameters(value.parameters().stream().map(p->{
                ParameterInformation parameter=new ParameterInformation(); parameter.setLabel(p); return parameter; }).toList());
            // Exactly one signature is offered, so activeSignature is fixed at 0 and only
            // activeParameter comes from the query.
            SignatureHelp result=new SignatureHelp(); result.setSignatures(List.of(signature));
            result.setActiveSignature(0); result.setActiveParameter(value.activeParameter()); return result;
        });
    }
    @Override public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params) {
        return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
            var mapper=new LspQueryMapper(snapshot);
            // Definitions whose location cannot be mapped vanish through flatMap(Optional::stream)
            // instead of failing the request.
            return Either.forLeft(queries.definitions(context(snapshot,params.getTextDocument().getUri(),params.getPosition())).stream().map(mapper::location).flatMap(Optional::stream).toList());
        });
    }
    @Override public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
        return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
            var mapper=new LspQueryMapper(snapshot);
            // The declaration is included only when the client sent a reference context that asks
            // for it; a missing context counts as false.
            return queries.references(context(snapshot,params.getTextDocument().getUri(),params.getPosition()),
                            params.getContext()!=null&&params.getContext().isIncludeDeclaration()).locations().stream().map(mapper::location)
                    .flatMap(Optional::stream).toList();
        });
    }
    @Override public CompletableFuture<List<Either<SymbolInformation,DocumentSymbol>>> documentSymbol(DocumentSymbolParams params) {
        return server.physicalQuery(params.getTextDocument().getUri(),(snapshot,cancel)->{
            LspQueryMapper mapper=new LspQueryMapper(snapshot); List<Either<SymbolInformation,DocumentSymbol>> result=new ArrayList<>();
            // The outline is built at offset 0 without application resolution. cancel.check on
            // each top-level node lets a cancelled request stop part way.
            for(var node:queries.documentSymbols(new QueryContext(snapshot,URI.create(params.getTextDocument().getUri()),0))) {
                // A top-level node whose full range or selection range cannot be mapped is skipped
                // together with all of its children.
                cancel.check(); if(mapper.range(node.range()).isEmpty()||mapper.range(node.selection()).isEmpty()) continue;
                // Clients with hierarchical support get one DocumentSymbol tree per top-level
                // node; others get the same nodes flattened.
                if(server.hierarchicalSymbols()) result.add(Either.forRight(mapper.symbol(node))); else flatSymbol(node,null,mapper,result);
            }
            // The result is returned as an unmodifiable copy of the list built here.
            return List.copyOf(result);
        });
    }
    /**
     * Flattens depth-first in pre-order: each parent comes before its children, and each child's
     * container name is its parent's name, with null at top level. A node that cannot be mapped is
     * dropped with its whole subtree. Example: A with child B becomes [A (container null), B
     * (container A)].
     */
    private void flatSymbol(QueryResults.OutlineNode node,String container,LspQueryMapper mapper,List<Either<SymbolInformation,DocumentSymbol>> result) {
        if(mapper.range(node.range()).isEmpty()||mapper.location(node.selection()).isEmpty()) return;
        // The symbol kind is borrowed from the DocumentSymbol the mapper builds for the same node.
        SymbolInformation symbol=new SymbolInformation(); symbol.setName(node.name()); symbol.setKind(mapper.symbol(node).getKind());
        symbol.setLocation(mapper.location(node.selection()).orElseThrow()); symbol.setContainerName(container); result.add(Either.forLeft(symbol));
        for(QueryResults.OutlineNode child:node.children()) flatSymbol(child,node.name(),mapper,result);
    }
    @Override public CompletableFuture<List<DocumentLink>> documentLink(DocumentLinkParams params) {
        return server.physicalQuery(params.getTextDocument().getUri(),(snapshot,cancel)->{
            var mapper=new LspQueryMapper(snapshot);
            // Links whose anchor cannot be mapped are filtered out before the range is read, so
            // the orElseThrow below cannot fail.
            return queries.documentLinks(physicalContext(snapshot,params.getTextDocument().getUri())).stream().filter(link->mapper.range(link.anchor()).isPresent()).map(link->{
                DocumentLink result=new DocumentLink(); result.setRange(mapper.range(link.anchor()).orElseThrow());
                result.setTarget(link.target().toString()); return result;
            }).toList();
        });
    }
    @Override public CompletableFuture<List<FoldingRange>> foldingRange(FoldingRangeRequestParams params) {
        return server.physicalQuery(params.getTextDocument().getUri(),(snapshot,cancel)->{
            var mapper=new LspQueryMapper(snapshot);
            return queries.foldingRanges(new QueryContext(snapshot,URI.create(params.getTextDocument().getUri()),0)).stream().filter(f->mapper.range(f.anchor()).isPresent()).map(f->{
                Range range=mapper.range(f.anchor()).orElseThrow(); FoldingRange result=new FoldingRange();
                result.setStartLine(range.getStart().getLine()); result.setEndLine(range.getEnd().getLine());
                // For clients that fold whole lines only, the character offsets are left unset.
                if(!server.lineFoldingOnly()){result.setStartCharacter(range.getStart().getCharacter());result.setEndCharacter(range.getEnd().getCharacter());}
                result.setKind(f.kind()); return result; }).toList();
        });
    }
    @Override public CompletableFuture<Either3<Range,PrepareRenameResult,PrepareRenameDefaultBehavior>> prepareRename(PrepareRenameParams params) {
        return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
            // If the position yields no rename preparation, the request fails with
            // EDIT_RENAME_POSITION.
            server.ensureEdits(); server.workspace().requireMembershipReady(snapshot);
            var preparation=queries.prepareRename(context(snapshot,params.getTextDocument().getUri(),params.getPosition())).orElseThrow(()->new IllegalArgumentException("EDIT_RENAME_POSITION"));
            // When renaming is not ALLOWED, the code of the first reason becomes the error
            // message.
            if(preparation.capability().state()!=EditCapability.State.ALLOWED)throw new IllegalArgumentException(preparation.capability().reasons().getFirst().code());
            PrepareRenameResult result=new PrepareRenameResult(); result.setRange(new LspQueryMapper(snapshot).range(preparation.anchor()).orElseThrow());
            // Answers with the second Either3 form, a range plus a placeholder text.
            result.setPlaceholder(preparation.placeholder()); return Either3.forSecond(result);
        });
    }
    @Override public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
        return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
            server.ensureEdits(); server.workspace().requireMembershipReady(snapshot);
            // Preparation is recomputed here, so a rename works without a prior prepareRename call
            // and checks the snapshot it actually runs on.
            var preparation=queries.prepareRename(context(snapshot,params.getTextDocument().getUri(),params.getPosition())).orElseThrow(()->new IllegalArgumentException("EDIT_RENAME_POSITION"));
            // Planning uses the default edit style and the request's cancel token.
            var result=new SemanticEditPlanner().plan(snapshot,new SemanticEditIntent.RenameSymbol(preparation.target(),params.getNewName()),EditStyle.defaults(),cancel);
            // When no plan can be made, the code of the first capability reason becomes the error.
            var plan=result.plan().orElseThrow(()->new IllegalArgumentException(result.capability().reasons().getFirst().code()));
            // Every target of the plan must be writable before any edit reaches the client.
            server.workspace().requireWritableTargets(plan); return new LspQueryMapper(snapshot).edit(plan);
        });
    }
    @Override public CompletableFuture<List<Either<Command,CodeAction>>> codeAction(CodeActionParams params) {
        return server.query(params.getTextDocument().getUri(),(snapshot,cancel)->{
            server.ensureEdits(); server.workspace().requireMembershipReady(snapshot);
            // Clients without code action literal support get an empty list, but only after the
            // edit and membership checks above have passed.
            if(!server.codeActionLiterals())return List.of();
            LspQueryMapper mapper=new LspQueryMapper(snapshot); QueryContext context=context(snapshot,params.getTextDocument().getUri(),params.getRange().getStart());
            // Keeps only this document's diagnostics whose mapped range touches the requested
            // range, with touching endpoints included. Example: a request for 3:0–3:5 and a
            // diagnostic at 3:5–3:9 intersect because the end equals the start.
            List<QueryResults.DiagnosticId> diagnostics=snapshot.analysis().diagnostics().stream().filter(d->d.anchor().documentId().equals(context.documentId())&&
                            mapper.range(d.anchor()).filter(range->intersects(params.getRange(),range)).isPresent())
                    .map(d->new QueryResults.DiagnosticId(d.code(),d.anchor())).toList();
            return queries.codeActions(context,diagnostics,cancel).stream().map(proposal->{
                cancel.check();
                // Each proposal is planned eagerly; one proposal that yields no plan makes
                // orElseThrow fail the whole request.
                PlannedEdit planned=queries.applyQuickFix(context,proposal,cancel).plan().orElseThrow();
                server.workspace().requireWritableTargets(planned); CodeAction action=new CodeAction();
                action.setTitle(proposal.title()); action.setKind("quickfix"); action.setEdit(mapper.edit(planned));
                return Either.<Command,CodeAction>forRight(action);
            }).toList();
        });
    }
    /**
     * Closed-interval overlap: two ranges intersect unless one ends strictly before the other
     * starts.
     */
    private boolean intersects(Range left,Range right){return compare(left.getStart(),right.getEnd())<=0&&compare(right.getStart(),left.getEnd())<=0;}
    /**
     * Orders positions by line first, then by character, so (2,9) comes before (3,0).
     */
    private int compare(Position left,Position right){int line=Integer.compare(left.getLine(),right.getLine());return line==0?Integer.compare(left.getCharacter(),right.getCharacter()):line;}
}
