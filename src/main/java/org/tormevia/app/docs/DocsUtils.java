/*
 * Holds the shared proposal storage for the docs handlers and tracks where guests come from.
 * Proposals are kept in a BigMap keyed by proposal id and in a BigChain that lists ids per
 * original file. Handlers stage new proposals with putProposal, and commit writes them to both
 * stores after the parent commit. getProposals pages the chain newest-first and drops entries
 * whose files are gone. run records a new_guest event and notifies the admin when a referer header
 * or a utm_source parameter is present.
 */
package org.tormevia.app.docs;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.app.docs.model.Proposal;
import org.tormevia.app.events.EventsUtils;
import org.tormevia.app.telegram.Telegram;
import org.tormevia.gdb.BigChain;
import org.tormevia.gdb.BigMap;
import org.tormevia.gdb.model.String128;
import org.tormevia.token.utils.Utils;

public class DocsUtils extends EventsUtils {

    public static final String APP = "docs";

    public static final String PROPOSAL = "proposal";

    public static final String DOCS_PATH = "mfm-landing/docs/";

    private static final BigMap<Proposal> proposalsByProposalFile = new BigMap<>(APP, "proposalsByFile", Proposal.class);

    private static final BigChain<String128> proposalsHistory = new BigChain<>(APP, "proposalsHistory", String128.class);

    /**
     * Staged only on this instance; nothing reaches storage until commit, which then empties the
     * list.
     */
    List<Proposal> newProposals = new ArrayList();

    // Static Methods

    static Proposal getProposal(String proposalFile){
        return proposalsByProposalFile.get(proposalFile);
    }

    static List<Proposal> getProposals(String originalFile, long offset, long size){
        List<Proposal> result = new ArrayList<>();
        // Each history entry serves both as a file path to test and as the key for getProposal,
        // matching the getId value written in commit.
        for(String128 proposalFile : proposalsHistory.getPageReverse(originalFile, offset, size))
            // approval deletes the proposals' folder
            if(Utils.fileExists(proposalFile.toString())) result.add(getProposal(proposalFile.toString()));
        return result;
    }

    // instance

    void putProposal(Proposal proposal){
        newProposals.add(proposal);
    }


    @Override
    public void commit() {
        super.commit();

        if(newProposals.size() > 0) {
            for(Proposal proposal : newProposals) {
                proposalsByProposalFile.put(proposal.getId(), proposal);
                proposalsHistory.addLast(proposal.originalFile, new String128(proposal.getId()));
            }

            newProposals.clear();
        }
    }

    @Override
    public void run() {
        // Tracking referer

        String referer = headers.getOrDefault("Referer", headers.get("referer"));
        if(referer != null) {
            trackSessionEvent("new_guest", referer, meta.get("ip"), meta.get("ip"));
            Telegram.sendToAdmin(referer, "new_guest", scriptPath, "" + time());
        }

        // Tracking utm_source

        String utm_source = getString("utm_source");
        if(utm_source != null) {
            String utm_campaign =  getString("utm_campaign");
            trackSessionEvent("new_guest", utm_source, meta.get("ip"), meta.get("ip"));
            Telegram.sendToAdmin(utm_source, "new_guest", utm_campaign, "" + time());
        }
    }
}
