/*
 * Maps request paths to endpoint objects for docs editing, proposals, the landing page, its
 * profile, sitemap, robots and settings, making a new endpoint on each call. Any other path goes
 * on to Crafting's lookup.
 */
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

    public Docs(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public Endpoint getEndpoint(String uri) {
        switch (uri){
            // Written fully qualified because this class shares the simple name Docs.
            case "mfm-landing/docs/edit": return new org.tormevia.app.docs.Docs();
            case "mfm-docs/proposal": return new ProposalAdd();
            case "mfm-docs/proposals": return new Proposals();
            case "mfm-docs/approve": return new ProposalApprove();
            case "sitemap.xml": return new SiteMap();
            case "robots.txt": return new Robots();
            case "settings.ini": return new SettingsInfo();
            // Landing.MODULE must be a compile-time constant to serve as a case label.
            case Landing.MODULE: return new Landing();
            case "mfm-landing/profile": return new Profile();
        }
        // Paths matched above never reach Crafting, so a case here takes precedence over the same
        // path handled there.
        return super.getEndpoint(uri);
    }
}
