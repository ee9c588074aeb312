/*
 * Endpoint for reads: run(scriptPath, body) stores the request, then run() calls get() and its
 * result is returned as responseObj.
 */
package org.tormevia.servers.model;

import java.util.Map;

abstract public class Get extends Endpoint {

    abstract public Response get();

    @Override
    public void run() {
        responseObj = get();
    }

    @Override
    public Response run(String scriptPath, Map<String, Object> body) {
        super.run(scriptPath, body);
        run();
        return responseObj;
    }

    public static class Response {
        final public Boolean success = true;
    }
}
