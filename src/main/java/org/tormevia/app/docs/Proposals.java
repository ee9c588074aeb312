/*
 * Returns a page of proposals for a given original file, newest first, using offset 0 and size 10
 * when those parameters are absent.
 */
package org.tormevia.app.docs;

import java.util.List;

import org.tormevia.app.docs.model.Proposal;
import org.tormevia.servers.model.Get;

public class Proposals extends Get {

    @Override
    public Response get() {
        String originalFile = getRequired("originalFile");
        Long offset = getLong("offset", 0L);
        Long size = getLong("size", 10L);

        Response response = new Response();
        response.proposals = DocsUtils.getProposals(originalFile, offset, size);
        return response;
    }

    public class Response extends Get.Response {
        public List<Proposal> proposals;
    }
}
