/*
 * Applies a stored proposal to its original docs file. It loads the proposal by its file key and
 * treats a missing proposal or a null read of its file as invalid. It then checks that the
 * original path is inside the docs folder, overwrites the original with the proposal text and
 * removes the proposal's directory. After that, getProposals no longer lists the proposal and a
 * second approval of it fails.
 */
package org.tormevia.app.docs;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.tormevia.app.docs.model.Proposal;
import org.tormevia.token.utils.Utils;

public class ProposalApprove extends DocsUtils {

    @Override
    public void run() {
        String proposalFile = getRequired("proposalFile");

        Proposal proposal = getProposal(proposalFile);
        // an approved proposal's file is deleted: it is no longer one
        String proposalData = proposal == null ? null : Utils.readFile(proposal.getProposalFile());
        if(proposalData == null){
            Utils.error("proposalFile is not valid");
            return;
        }

        if(!isInsideDocs(proposal.originalFile)){
            Utils.error("originalFile is not valid");
            return;
        }

        Utils.writeFile(proposal.originalFile, proposalData);

        Utils.deleteDirRecursively(proposal.getProposalDir());
    }

    private static boolean isInsideDocs(String file) {
        Path base = Paths.get(DOCS_PATH).toAbsolutePath().normalize();
        Path target = Paths.get(file).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }
}
