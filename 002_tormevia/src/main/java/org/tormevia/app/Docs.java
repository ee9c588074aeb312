package org.tormevia.app;

import org.tormevia.app.docs.Landing;
import org.tormevia.app.docs.Profile;
import org.tormevia.app.docs.ProposalAdd;
import org.tormevia.app.docs.ProposalApprove;
import org.tormevia.app.docs.Proposals;
import org.tormevia.app.docs.Robots;
import org.tormevia.app.docs.SettingsInfo;
import org.tormevia.app.docs.SiteMap;
import org.tormevia.servers.model.Endpoint;

public class Docs extends Crafting {

    public Docs(String site) throws Exception {
        super(site);
    }

    @Override
    public Endpoint getEndpoint(String app) {
        return switch (app) {
            case "mfm-landing/docs/edit" -> new org.tormevia.app.docs.Docs();
            case "mfm-docs/proposal" -> new ProposalAdd();
            case "mfm-docs/proposals" -> new Proposals();
            case "mfm-docs/approve" -> new ProposalApprove();
            case "sitemap.xml" -> new SiteMap();
            case Landing.MODULE -> new Landing();
            case "robots.txt" -> new Robots();
            case "settings.ini" -> new SettingsInfo();
            case "mfm-landing/profile" -> new Profile();
            default -> super.getEndpoint(app);
        };
    }

}
