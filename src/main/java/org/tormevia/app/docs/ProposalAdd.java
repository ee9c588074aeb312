/*
 * Accepts a proposed new text for a docs file from a user. After checking that the original path
 * stays inside the docs folder, it records the user, the time and a hash of the current original.
 * It then writes the text to the proposal's own file and stages the proposal, which DocsUtils
 * stores on commit.
 */
package org.tormevia.app.docs;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.tormevia.app.docs.model.Proposal;
import org.tormevia.token.utils.Utils;

public class ProposalAdd extends DocsUtils {

    @Override
    public void run() {
        String originalFile = getRequired("originalFile");
        String proposalData = getRequired("proposalData");
        String user = getRequired("user");

        if (!isInsideDocs(originalFile)) {
            Utils.error("originalFile is not valid");
            return;
        }

        Proposal proposal = new Proposal();
        proposal.originalFile = originalFile;
        proposal.user = user;
        proposal.time = time();
        proposal.originalHash = Utils.hash(Utils.readFile(originalFile));

        Utils.writeFile(proposal.getProposalFile(), proposalData);

        putProposal(proposal);
    }

    private static boolean isInsideDocs(String file) {
        Path base = Paths.get(DOCS_PATH).toAbsolutePath().normalize();
        Path target = Paths.get(file).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }
}
