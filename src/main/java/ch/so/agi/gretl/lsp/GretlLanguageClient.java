/*
 * Extends the lsp4j client proxy with two server-to-client notifications, which the workspace
 * sends after reanalysis and when membership tokens change.
 */
package ch.so.agi.gretl.lsp;

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.services.LanguageClient;

public interface GretlLanguageClient extends LanguageClient {
    @JsonNotification("gretl/analysisReady") void analysisReady(GretlProtocol.AnalysisReady r);
    @JsonNotification("gretl/sourceMembershipChanged") void sourceMembershipChanged(GretlProtocol.SourceMembershipChanged c);
}
