/*
 * Builds sitemap entries for the site root, every Markdown doc and every token profile page. The
 * root and profile URLs get one entry per language with a lang parameter, while each doc gets one
 * entry per translation file path from Translator. Original URLs carry priority 1.0 and their
 * variants the Link default of 0.8.
 */
package org.tormevia.app.docs;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.tormevia.gpt.Translator;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class SiteMap extends Get {

    /**
     * Defaults to docs-site.example when the site_domain setting is missing; it always ends with a
     * slash so that paths can be appended directly.
     */
    public static final String site = "https://" + Settings.get("https", "site_domain", "docs-site.example") + "/";

    @Override
    public Response get() {
        List<Link> links = new ArrayList<>();

        // site root
        addWithLanguages(links, site);

        // site.org/mfm-landing/docs/
        for (String filename : Utils.getFiles("mfm-landing/docs", "md"))
            addWithTranslations(links, site + "mfm-landing/docs/" + filename);

        // site.org/mfm-landing/profile?domain=
        for(int i=1; i<Send.tokensByDomain.values.size(); i++) {
            // The loop starts at index 1, so the first entry of tokensByDomain.values is never
            // listed.
            Token token = Send.tokensByDomain.values.get(i);
            String baseUrl = site + "mfm-landing/profile?domain=" + token.domain;
            addWithLanguages(links, baseUrl);
        }

        return new Response(links);
    }

    private void addWithLanguages(List<Link> links, String baseUrl) {
        // Add the original link with highest priority
        links.add(new Link(baseUrl, 1.0));

        // Add language variants
        for (String languageCode : Translator.LANGUAGES.values()) {
            // A URL that already has a query gets &lang=, while others get ?lang=; for a code c, a
            // profile URL becomes its profile?domain= URL followed by &lang=c.
            links.add(new Link(baseUrl + (baseUrl.contains("?") ? "&" : "?") + "lang=" + languageCode));
        }
    }

    private void addWithTranslations(List<Link> links, String baseUrl) {
        links.add(new Link(baseUrl, 1.0));
        for (String languageCode : Translator.LANGUAGES.values())
            links.add(new Link(Translator.getTranslationFilepath(baseUrl, languageCode)));
    }

    class Response extends Get.Response {
        public List<Link> links;

        public Response(List<Link> links) {
            this.links = links;
        }
    }

    class Link {
        String url;
        /**
         * Set when each Link is built, so every entry carries the date of the request.
         */
        String lastmod = LocalDate.now().toString();
        String changefreq = "daily";
        double priority = 0.8;

        // Default link (priority 0.8)
        public Link(String url) {
            this.url = url;
        }

        // Custom priority link
        public Link(String url, double priority) {
            this.url = url;
            this.priority = priority;
        }
    }
}
