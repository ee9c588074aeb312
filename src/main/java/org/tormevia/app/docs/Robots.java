/*
 * Responds with an object whose sitemap field is SiteMap.site followed by sitemap.xml.
 */
package org.tormevia.app.docs;

import org.tormevia.servers.model.Get;

public class Robots extends DocsUtils {
    @Override
    public void run() {
        responseObj = new Get.Response() { public final String sitemap = SiteMap.site + "sitemap.xml"; };
    }
}
