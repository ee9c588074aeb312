/*
 * Endpoint for state-changing requests. After storing the request it fixes the request time, then
 * runs and commits while holding a lock shared by every Endpoint subclass, and broadcasts some
 * token and contract requests through WssServer.
 */
package org.tormevia.servers.model;

import java.util.HashMap;
import java.util.Map;

import org.tormevia.servers.WssServer;
import org.tormevia.token.utils.Utils;

abstract public class Post extends Endpoint {

    abstract public void commit();

    @Override
    public Get.Response run(String scriptPath, Map<String, Object> body) {

        super.run(scriptPath, body);

        // Fixes one time for the whole request: a time parameter overrides the clock, e.g.
        // time=1000 makes every time() call in run and commit return 1000.
        emulateTime(getLong("time", time()));

        synchronized (Endpoint.class) {
            run();
            commit();
        }

        if (scriptPath != null
                && (scriptPath.startsWith("mfm-token") || scriptPath.startsWith("mfm-contract"))
                && (body.get("pass") != null || body.get("gas_pass") != null)) {
            WssServer.broadcast("post", Utils.toMap(body));
        }

        return responseObj;
    }

    private Long emulatedTime = null;

    public void emulateTime(Long time) {
        emulatedTime = time;
    }

    public Long time() {
        if (emulatedTime == null) {
            emulatedTime = Utils.currentTimeSec();
        }
        return emulatedTime;
    }

    public Map<String, Object> getBodyAndQueryParams() {
        Map<String, Object> full = new HashMap<>();
        full.put("path", scriptPath);
        full.putAll(body);
        for (String key : params.keySet()) {
            full.put(key, params.get(key));
        }
        full.put("time", time());
        return full;
    }
}
