/*
 * Defines the JSON wire records for version 1 of the server's custom protocol: requests and
 * responses for the catalog, source contexts, source membership, the job graph, semantic edits,
 * edit validation and navigation. Edit payloads arrive as the loose records `SymbolKey`, `Value`
 * and `Intent`, and their `core` methods turn them into the tooling's `SemanticModel.SymbolId`,
 * `EditableValue` and `SemanticEditIntent` types. Every string, collection and nesting level is
 * bounded along the way, and a violation throws an `IllegalArgumentException` whose message is a
 * short code. `context` builds the shared `Context` from an `AnalysisSnapshot`. `required` and
 * `version` are the checks the converters and callers share.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.EditableValue;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.graph.GraphFormProjector;
import ch.so.agi.gretl.tooling.graph.JobGraph;
import ch.so.agi.gretl.tooling.graph.TargetPreviewProjector;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.workspace.SourceView;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.WorkspaceEdit;

public final class GretlProtocol {
    /**
     * The only protocol version `version` accepts; `context` also writes it into every `Context`
     * it builds.
     */
    public static final int VERSION = 1;
    private GretlProtocol() {}

    /**
     * Describes one project source. `sha256` and `version` are null, and `editable` is false, when
     * the source has no stamp.
     */
    public record SourceStamp(String documentId, String sha256, Integer version,
            String incarnation, boolean editable, String unavailableCode) {}

    /**
     * The last four components describe the owner and context selection. They stay null when the
     * shorter constructor is used, or when the snapshot has no context selection.
     */
    public record Context(
            int protocolVersion, int schemaVersion, String serverInstanceId,
            String projectId, String workspaceGeneration, String snapshotId,
            String catalogId, List<SourceStamp> sourceStamps,
            SemanticModel.Capabilities completeness, List<String> notices,
            String ownerGeneration, String contextGeneration,
            String contextDocumentId, String contextToken) {
        /**
         * Leaves `ownerGeneration`, `contextGeneration`, `contextDocumentId` and `contextToken`
         * null.
         */
        public Context(int protocolVersion, int schemaVersion,
                String serverInstanceId, String projectId,
                String workspaceGeneration, String snapshotId,
                String catalogId, List<SourceStamp> sourceStamps,
                SemanticModel.Capabilities completeness, List<String> notices) {
            this(protocolVersion, schemaVersion, serverInstanceId, projectId,
                    workspaceGeneration, snapshotId, catalogId, sourceStamps,
                    completeness, notices, null, null, null, null);
        }
    }
    public record AnalysisReady(Context context) {}

    public record CatalogRequest(int protocolVersion, int catalogSchemaVersion) {}
    public record CatalogResponse(int protocolVersion, int schemaVersion,
            String serverInstanceId, String state, OperationCatalog catalog,
            List<String> notices) {}

    public record SourceContextsRequest(int protocolVersion,
            int includeToolingVersion, String documentId,
            boolean registerAsEntry) {}
    public record SelectSourceContextRequest(int protocolVersion,
            int includeToolingVersion, String documentId,
            String contextToken, String incarnation, String ownerGeneration) {}
    public record SourceContextInfo(String contextToken, String projectId,
            String entryDocument, String ownerScope, String resourceBase,
            String role) {}
    public record SourceContextsResponse(int protocolVersion,
            int includeToolingVersion, String serverInstanceId,
            String documentId, String ownerGeneration, String contextGeneration,
            String incarnation, boolean ownersComplete,
            boolean selectionRequired, String selectedToken,
            List<SourceContextInfo> contexts) {}
    public record MemberInfo(String documentId, int contextCount) {}
    public record SourceMembershipChanged(int protocolVersion,
            int includeToolingVersion, String serverInstanceId,
            String workspaceRoot, String anchorDocument,
            String ownerGeneration, String syncToken, boolean ownersComplete,
            List<MemberInfo> members) {}
    public record MemberBuffer(String documentId, Integer version,
            String sha256) {}
    public record ConfirmSourceMembershipRequest(int protocolVersion,
            int includeToolingVersion, String documentId, String ownerGeneration,
            String syncToken, List<MemberBuffer> buffers) {}
    public record ConfirmSourceMembershipResponse(int protocolVersion,
            int includeToolingVersion, boolean current, String ownerGeneration,
            List<String> reasons) {}
    public record GraphRequest(int protocolVersion, String documentId,
            String expectedSnapshotId, boolean includeInnerInvocations,
            List<String> requestedSources, List<String> previewTargets,
            String contextToken) {
        /**
         * Defaults `previewTargets` and `contextToken` to null.
         */
        public GraphRequest(int protocolVersion, String documentId,
                String expectedSnapshotId, boolean includeInnerInvocations,
                List<String> requestedSources) {
            this(protocolVersion, documentId, expectedSnapshotId,
                    includeInnerInvocations, requestedSources, null, null);
        }
        /**
         * Defaults `contextToken` to null.
         */
        public GraphRequest(int protocolVersion, String documentId,
                String expectedSnapshotId, boolean includeInnerInvocations,
                List<String> requestedSources, List<String> previewTargets) {
            this(protocolVersion, documentId, expectedSnapshotId,
                    includeInnerInvocations, requestedSources, previewTargets,
                    null);
        }
    }
    public record GraphPayload(JobGraph.Status status, List<JobGraph.Node> nodes,
            List<JobGraph.Edge> edges, List<JobGraph.Node> parameters,
            List<JobGraph.Node> cleanup, List<SemanticModel.Diagnostic> diagnostics,
            TargetPreviewProjector.Preview preview,
            GraphFormProjector.Projection forms) {
        /**
         * Defaults `preview` and `forms` to null.
         */
        public GraphPayload(JobGraph.Status status,
                List<JobGraph.Node> nodes, List<JobGraph.Edge> edges,
                List<JobGraph.Node> parameters, List<JobGraph.Node> cleanup,
                List<SemanticModel.Diagnostic> diagnostics) {
            this(status, nodes, edges, parameters, cleanup, diagnostics, null, null);
        }
        /**
         * Defaults `forms` to null.
         */
        public GraphPayload(JobGraph.Status status,
                List<JobGraph.Node> nodes, List<JobGraph.Edge> edges,
                List<JobGraph.Node> parameters, List<JobGraph.Node> cleanup,
                List<SemanticModel.Diagnostic> diagnostics,
                TargetPreviewProjector.Preview preview) {
            this(status, nodes, edges, parameters, cleanup, diagnostics, preview, null);
        }
    }
    public record GraphResponse(Context context, GraphPayload payload) {}

    public record SymbolKey(String namespace, String qualifiedName) {
        /**
         * `namespace` must be an exact `SemanticModel.Namespace` constant name of up to 32 chars,
         * otherwise `valueOf` throws. `qualifiedName` may be up to 65536 chars, and null in either
         * component throws PROTOCOL_FIELD_LIMIT.
         */
        SemanticModel.SymbolId core() {
            return new SemanticModel.SymbolId(
                    SemanticModel.Namespace.valueOf(required(namespace, 32)),
                    required(qualifiedName, 65536));
        }
    }

    /**
     * A tagged union: `kind` decides which of the other components is read, and the rest are
     * ignored.
     */
    public record Value(
            String kind, String scalar, List<Value> items,
            Map<String, Value> entries, SymbolKey symbol, String field) {

        EditableValue core() {
            // Starts at depth 0 with a one-element array used as a counter. The whole tree shares
            // that counter, so the 4096 limit applies to the total number of values, not to each
            // list.
            return core(0, new int[] {0});
        }

        private EditableValue core(int depth, int[] count) {
            // The top level is depth 0, so up to 17 nesting levels pass. Example: a Map of 1024
            // entries, each a List of 3 Text values, counts 1 + 1024 × 4 = 4097 and is rejected at
            // its last item.
            if (depth > 16 || ++count[0] > 4096) {
                throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
            }
            return switch (required(kind, 32)) {
                case "Null" -> new EditableValue.Literal(null);
                case "Text" -> new EditableValue.Literal(required(scalar, 65536));
                case "Boolean" -> {
                    // Only the exact lowercase strings "true" and "false" are accepted.
                    if (!Set.of("true", "false").contains(scalar)) {
                        throw new IllegalArgumentException("EDIT_BOOLEAN");
                    }
                    yield new EditableValue.Literal(Boolean.valueOf(scalar));
                }
                // The numeric kinds use standard Java parsing, so malformed or out-of-range text
                // throws `NumberFormatException`, which is an `IllegalArgumentException`. For
                // example, "3000000000" fails as Integer but passes as Long.
                case "Integer" -> new EditableValue.Literal(Integer.valueOf(required(scalar, 4096)));
                case "Long" -> new EditableValue.Literal(Long.valueOf(required(scalar, 4096)));
                case "BigInteger" -> new EditableValue.Literal(new BigInteger(required(scalar, 4096)));
                case "Decimal" -> new EditableValue.Literal(new BigDecimal(required(scalar, 4096)));
                case "List" -> {
                    // A missing list is rejected with the same code as one with more than 1024
                    // items.
                    if (items == null || items.size() > 1024) {
                        throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
                    }
                    // Each item recurses one level deeper and adds to the shared counter.
                    yield new EditableValue.Sequence(items.stream()
                            .map(v -> v.core(depth + 1, count)).toList());
                }
                case "Map" -> {
                    if (entries == null || entries.size() > 1024) {
                        throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
                    }
                    // `LinkedHashMap` keeps the client's entry order. Keys may be up to 65536
                    // chars.
                    var values = new LinkedHashMap<String, EditableValue>();
                    entries.forEach((key, value) -> values.put(
                            required(key, 65536), value.core(depth + 1, count)));
                    yield new EditableValue.Mapping(values);
                }
                // The reference kinds need `symbol`; if it is null, `requireNonNull` throws
                // `NullPointerException`.
                case "ParameterRef" -> new EditableValue.ParameterRef(
                        Objects.requireNonNull(symbol).core());
                case "ResultFieldRef" -> new EditableValue.ResultFieldRef(
                        Objects.requireNonNull(symbol).core(), required(field, 1024));
                case "JobFileRef" -> new EditableValue.JobFileRef(required(scalar, 4096));
                case "WorkPathRef" -> new EditableValue.WorkPathRef(required(scalar, 4096));
                case "SecretAliasRef" -> new EditableValue.SecretAliasRef(required(scalar, 1024));
                default -> throw new IllegalArgumentException("EDIT_VALUE_KIND");
            };
        }
    }

    public record Parameter(String name, String description, String type,
            boolean required, Value defaultValue) {}

    /**
     * A tagged union: each `kind` reads only the components its intent needs.
     */
    public record Intent(
            String kind, SymbolKey target, SymbolKey producer, String field,
            String outputField, String edgeKind, String name, String operationId,
            Integer insertionOffset, Value value, Map<String, Value> fields,
            List<SymbolKey> targets, Parameter parameter,
            Set<String> removedFields, Map<String, Value> options) {

        /**
         * Only AddTask, AddAction, AddParameter and SetDefaults use `document`; the other intents
         * locate their target through symbol keys. A missing required component throws
         * `NullPointerException` or PROTOCOL_FIELD_LIMIT.
         */
        SemanticEditIntent core(URI document) {
            return switch (required(kind, 32)) {
                // Needs an insertion offset. A null `fields` map becomes an empty map through
                // `values`.
                case "AddTask" -> new SemanticEditIntent.AddTask(document,
                        Objects.requireNonNull(insertionOffset),
                        required(name, 65536), required(operationId, 1024),
                        values(fields));
                case "AddAction" -> new SemanticEditIntent.AddAction(document,
                        Objects.requireNonNull(insertionOffset),
                        required(name, 65536));
                // Only the parameter name is length-checked, and the default value is converted
                // only when one is present.
                case "AddParameter" -> new SemanticEditIntent.AddParameter(document,
                        Objects.requireNonNull(insertionOffset),
                        new SemanticEditIntent.ParameterDeclaration(
                                required(Objects.requireNonNull(parameter).name(), 65536),
                                parameter.description(), parameter.type(), parameter.required(),
                                parameter.defaultValue() == null ? null : parameter.defaultValue().core()));
                case "SetField" -> new SemanticEditIntent.SetField(
                        Objects.requireNonNull(target).core(), required(field, 1024),
                        Objects.requireNonNull(value).core());
                case "RemoveField" -> new SemanticEditIntent.RemoveField(
                        Objects.requireNonNull(target).core(), required(field, 1024));
                case "SetTaskOption" -> new SemanticEditIntent.SetTaskOption(
                        Objects.requireNonNull(target).core(), required(field, 1024),
                        Objects.requireNonNull(value).core());
                // `edgeKind` must be an exact `PlanSemantics.EdgeKind` constant name.
                case "AddDependency" -> new SemanticEditIntent.AddDependency(
                        Objects.requireNonNull(producer).core(), Objects.requireNonNull(target).core(),
                        PlanSemantics.EdgeKind.valueOf(required(edgeKind, 32)));
                case "RemoveDependency" -> new SemanticEditIntent.RemoveDependency(
                        Objects.requireNonNull(producer).core(), Objects.requireNonNull(target).core(),
                        PlanSemantics.EdgeKind.valueOf(required(edgeKind, 32)));
                // Binds the producer's `outputField` to `field` on the target.
                case "BindResult" -> new SemanticEditIntent.BindResult(
                        Objects.requireNonNull(producer).core(), required(outputField, 1024),
                        Objects.requireNonNull(target).core(), required(field, 1024));
                case "RenameSymbol" -> new SemanticEditIntent.RenameSymbol(
                        Objects.requireNonNull(target).core(), required(name, 65536));
                case "DeleteTask" -> new SemanticEditIntent.DeleteTask(
                        Objects.requireNonNull(target).core());
                case "SetDefaults" -> {
                    // A null target list is rejected with the same code as one with more than 1024
                    // entries.
                    if (targets == null || targets.size() > 1024) {
                        throw new IllegalArgumentException("EDIT_TARGET_LIMIT");
                    }
                    yield new SemanticEditIntent.SetDefaults(document,
                            targets.stream().map(SymbolKey::core).toList());
                }
                default -> throw new IllegalArgumentException("EDIT_INTENT_KIND");
            };
        }
    }

    public record EditRequest(int protocolVersion, String documentId,
            String expectedSnapshotId, Intent intent, boolean requireOpenDocuments,
            String contextToken) {
        /**
         * Defaults `contextToken` to null.
         */
        public EditRequest(int protocolVersion, String documentId,
                String expectedSnapshotId, Intent intent,
                boolean requireOpenDocuments) {
            this(protocolVersion, documentId, expectedSnapshotId, intent,
                    requireOpenDocuments, null);
        }
    }

    public record EditResponse(Context context, EditCapability capability,
            String planId, WorkspaceEdit edit, List<String> notices) {}

    public record ValidationRequest(int protocolVersion, String planId,
            String expectedSnapshotId) {}
    public record ValidationResponse(int protocolVersion, boolean current,
            List<String> reasons) {}

    public record NavigationRequest(int protocolVersion, String documentId,
            String expectedSnapshotId, String elementId, Integer offsetUtf16,
            String contextToken) {
        /**
         * Defaults `contextToken` to null.
         */
        public NavigationRequest(int protocolVersion, String documentId,
                String expectedSnapshotId, String elementId, Integer offsetUtf16) {
            this(protocolVersion, documentId, expectedSnapshotId, elementId,
                    offsetUtf16, null);
        }
    }
    public record NavigationResponse(Context context, Location location,
            List<String> elements, SourceContextInfo sourceContext) {
        /**
         * Defaults `sourceContext` to null.
         */
        public NavigationResponse(Context context, Location location,
                List<String> elements) {
            this(context, location, elements, null);
        }
    }

    /**
     * Builds the response context from one snapshot: the schema version is fixed at 2, generations
     * are rendered as decimal strings, and notices start empty.
     */
    static Context context(AnalysisSnapshot snapshot) {
        WorkspaceManager.WorkspaceCapture capture = snapshot.analysis().capture();
        // Stamps are sorted by document key, so the same set of sources always yields the same
        // stamp order.
        List<SourceStamp> stamps = capture.project().sources().versions().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> {
                    var stamp = e.getValue().stamp();
                    return new SourceStamp(e.getKey().toString(),
                            stamp == null ? null : stamp.contentSha256(),
                            stamp == null ? null : stamp.bufferVersion(),
                            e.getValue().bufferIncarnation() == null
                                    ? null : e.getValue().bufferIncarnation().toString(),
                            stamp != null && stamp.editable(),
                            e.getValue().unavailableCode());
                }).toList();
        // `catalogId` is null when the captured catalog result holds no catalog. The three
        // selection fields are null together when the snapshot has no context selection; otherwise
        // `contextDocumentId` is the selected application's source document.
        return new Context(VERSION, 2, capture.serverInstance().toString(),
                capture.project().id().toString(),
                Long.toString(capture.generation()), snapshot.id().toString(),
                capture.catalog().result().catalog()
                        .map(c -> c.catalogId()).orElse(null), stamps,
                snapshot.analysis().capabilities(), List.of(),
                Long.toString(capture.ownership().generation()),
                snapshot.contextSelection() == null ? null
                        : Long.toString(snapshot.contextSelection().generation()),
                snapshot.contextSelection() == null ? null
                        : snapshot.contextSelection().application()
                                .sourceDocument().toString(),
                snapshot.contextSelection() == null ? null
                        : snapshot.contextSelection().token());
    }
    /**
     * A null map yields an empty map, and more than 128 fields throws. Field names may be up to
     * 1024 chars, and each value is converted with its own fresh depth and count limits.
     * `Map.copyOf` returns an unmodifiable map whose iteration order is unspecified.
     */
    static Map<String, EditableValue> values(Map<String, Value> fields) {
        if (fields == null) return Map.of();
        if (fields.size() > 128) throw new IllegalArgumentException("EDIT_FIELD_LIMIT");
        var result = new LinkedHashMap<String, EditableValue>();
        fields.forEach((name, value) -> result.put(required(name, 1024), value.core()));
        return Map.copyOf(result);
    }
    static String required(String value, int max) {
        // Measures length in UTF-16 chars and lets an empty string pass. For example, with `max`
        // 32 a 33-char namespace is rejected.
        if (value == null || value.length() > max)
            throw new IllegalArgumentException("PROTOCOL_FIELD_LIMIT");
        return value;
    }
    static void version(int version) {
        // Any value other than `VERSION`, which is 1, is rejected.
        if (version != VERSION) throw new IllegalArgumentException("PROTOCOL_VERSION_MISMATCH");
    }
}
