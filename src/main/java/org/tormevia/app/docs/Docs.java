/*
 * Serves one documentation file together with a page of edit proposals for it. get resolves the
 * doc parameter under mfm-landing/docs/ and rejects paths that escape that folder. It then reads
 * and hashes the file, loads proposals through DocsUtils.getProposals, and marks each one outdated
 * when its stored hash differs from the current one. The response also carries a highlighter
 * language chosen from the file extension.
 */
package org.tormevia.app.docs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.tormevia.app.docs.model.Proposal;
import org.tormevia.servers.model.Get;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class Docs extends Get {

    /**
     * Extensions missing from this map fall back to markup in get; for example guide.md maps to
     * markdown.
     */
    public static final Map<String, String> prismMap = Utils.toStringMap(Request.map(
            "js", "javascript",
            "ts", "typescript",
            "py", "python",
            "java", "java",
            "c", "c",
            "cpp", "cpp",
            "html", "markup",
            "htm", "markup",
            "md", "markdown",
            "json", "json",
            "css", "css"
    ));

    @Override
    public Get.Response get() {
        String doc = getRequired("doc");
        Long offset = getLong("offset", 0L);
        Long size = getLong("size", 10L);

        String originalFile = "mfm-landing/docs/" + doc;
        if (!isInsideDocs(originalFile)) {
            Utils.error("doc is not valid");
            return null;
        }
        String originalData = Utils.readFile(originalFile);
        String originalHash = Utils.hash(originalData);

        List<Proposal> proposals = DocsUtils.getProposals(originalFile, offset, size);
        for (Proposal proposal : proposals) {
            proposal.proposalData = Utils.readFile(proposal.getProposalFile());
            // A proposal keeps the hash of the original as it was when the proposal was made, so
            // any later edit of the original flags it.
            proposal.outdated = !originalHash.equals(proposal.originalHash);
        }

        String prismLang = prismMap.getOrDefault(
                Utils.extractExtension(originalFile),
                "markup"
        );

        Response response = new Response();
        response.prismLang = prismLang;
        response.originalData = originalData;
        response.originalFile = originalFile;
        response.proposals = proposals;
        return response;
    }

    private static boolean isInsideDocs(String file) {
        // Both paths are made absolute and normalized, so a doc of ../secret resolves to
        // mfm-landing/secret, which does not start with the docs base and is rejected; the base
        // folder itself is rejected too.
        Path base = Paths.get(DocsUtils.DOCS_PATH).toAbsolutePath().normalize();
        Path target = Paths.get(file).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    class Response extends Get.Response {

        String prismLang;
        String originalData;
        String originalFile;
        List<Proposal> proposals;
    }
}
