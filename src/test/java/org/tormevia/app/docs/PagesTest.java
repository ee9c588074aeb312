/*
 * Checks the rendered pages and static files of the shared test server. It compares each page with
 * its copy under an unknown language, which must fall back to the default view. It checks that the
 * node's own files are refused or not found, and that no stack trace is shown. Docs proposals are
 * followed from submit through listing and the editor view, and then approval writes the new text
 * into the doc.
 */
package org.tormevia.app.docs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.servers.model.ContractException;
import org.tormevia.token.utils.Utils;

class PagesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    // the page with ?lang=xx (no such translation) is the English view; counts may move meanwhile
    private static String page(String path) throws Exception {
        // Digits, dots and commas are stripped from both copies, so that counts changing between
        // the two requests do not fail the comparison.
        String page = TestServer.getText(path);
        assertEquals(page.replaceAll("[0-9.,]", ""),
                TestServer.getText(path + (path.contains("?") ? "&" : "?") + "lang=xx").replaceAll("[0-9.,]", ""));
        return page;
    }

    @Test
    void landingShowsCountsAndMiningTop() throws Exception {
        // no ?lang= copy to compare: tokens of equal difficulty swap places in the top
        String page = TestServer.getText("");
        // (?s) lets . cross line breaks, so the count line can sit anywhere in the page.
        assertTrue(page.matches("(?s).*Transactions: \\d+\\. Accounts: \\d+\\..*") && page.contains("/mfm-landing/profile?domain=tormevia\">TORMEVIA</a>"), page);
    }

    @Test
    void profileShowsToken() throws Exception {
        String page = page("mfm-landing/profile?domain=tormevia");
        assertTrue(page.contains("<h1>TORMEVIA</h1>") && page.contains("<th>Price</th><td>$"), page);
    }

    @Test
    void sitemapAndRobots() throws Exception {
        String sitemap = page("sitemap.xml");
        assertTrue(sitemap.contains("<loc>" + SiteMap.site + "</loc>"), sitemap);
        assertTrue(sitemap.contains("<loc>" + SiteMap.site + "mfm-landing/docs/node.md</loc>"), sitemap);
        // The = inside the query of the loc is written as the entity &#61;.
        assertTrue(sitemap.contains("<loc>" + SiteMap.site + "mfm-landing/profile?domain&#61;usdt</loc>"), sitemap);
        assertTrue(page("robots.txt").contains("Sitemap: " + SiteMap.site + "sitemap.xml\n"));
    }

    @Test
    void settingsAreRefused() throws Exception {
        // The refusal comes back with an error status, so TestServer turns its message into a
        // ContractException.
        assertEquals("Access denied", assertThrows(ContractException.class, () -> TestServer.get("settings.ini")).getMessage());
    }

    @Test
    void refusalsShowNoStackTrace() throws Exception {
        // getText returns the body whatever the status, so the check runs on the raw refusal page.
        assertFalse(TestServer.getText("settings.ini").contains("stack"));
    }

    @Test
    void staticFilesLeaveTheNodesOwnFilesOut() throws Exception {
        assertTrue(TestServer.getText("mfm-landing/docs/node.md").startsWith("# The Tormevia node"));
        // These files exist in the working copy but must answer 404 rather than be served.
        for (String file : List.of("sizes.ini", "db-tokens/requests.json")) {
            assertTrue(TestServer.getText(file).contains("404 Not Found"), file);
        }
    }

    @Test
    void proposalIsListedAndApprovedIntoTheDoc() throws Exception {
        String doc = "mfm-landing/docs/proposal-test.md";
        // The path is relative to the working directory, the copy of www/, so the doc is served
        // and edited like the others.
        Utils.writeFile(doc, "old text");
        assertTrue(page("mfm-landing/docs/edit?doc=node.md").contains("# The Tormevia node"));

        TestServer.post("mfm-docs/proposal", "originalFile", doc, "user", "tester", "proposalData", "new text");
        List<Map<String, Object>> proposals = (List<Map<String, Object>>) TestServer.get("mfm-docs/proposals", "originalFile", doc).get("proposals");
        assertEquals("tester", proposals.get(0).get("user"));
        String editor = TestServer.getText("mfm-landing/docs/edit?doc=proposal-test.md");
        // Proposal files sit in a folder named after the doc without .md, then proposal/, then the
        // user name plus .md.
        String proposalFile = "mfm-landing/docs/proposal-test/proposal/tester.md";
        assertTrue(editor.contains(">new text</code>") && editor.contains("data-file=\"" + proposalFile + "\""), editor);

        // Approval must copy the proposal's text into the doc and remove it from the proposal
        // list.
        TestServer.post("mfm-docs/approve", "proposalFile", proposalFile);
        assertEquals("new text", Utils.readFile(doc));
        assertEquals(List.of(), TestServer.get("mfm-docs/proposals", "originalFile", doc).get("proposals"));
        // Proposals are also refused for a file outside the docs, here the node's settings.
        assertThrows(ContractException.class, () -> TestServer.post("mfm-docs/proposal", "originalFile", "settings.ini", "user", "x", "proposalData", "x"));
    }
}
