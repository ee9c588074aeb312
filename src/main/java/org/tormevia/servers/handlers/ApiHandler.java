/*
 * Serves HTTP requests by mapping the URL path to an Endpoint from EndpointServer, running it with
 * the query or body parameters, and writing either a rendered Mustache page or a JSON response.
 * Request headers and the client address are copied into the endpoint before it runs. For GET, a
 * template next to the script path is rendered with the endpoint's response object when that file
 * exists, and a language-specific copy is preferred. Otherwise the response object is sent as
 * pretty-printed JSON. Exceptions raised while running or rendering go to catchError, which
 * answers with status 500 and a JSON error body.
 */
package org.tormevia.servers.handlers;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.Callback;
import org.tormevia.servers.model.ContractException;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.servers.model.Get;
import org.tormevia.token.Node;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class ApiHandler extends AbstractHandler {

    /**
     * Module served when the path is empty, read from the https section of Settings.
     */
    public static final String DEFAULT_MODULE = Settings.get("https", "default_module");

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private final EndpointServer endpointServer;

    /**
     * The factory caches compiled templates, so in debug mode it is replaced before each rendering
     * to make edited templates load again.
     */
    DefaultMustacheFactory factory = new DefaultMustacheFactory();

    public ApiHandler(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        // Drops the leading slash and then any trailing one, so "/shop/" becomes "shop"; "/"
        // becomes "" and falls back to DEFAULT_MODULE.
        String scriptPath = request.getHttpURI().getPath().substring(1);

        if (scriptPath.endsWith("/") ) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - 1);
        }

        if (Utils.isEmpty(scriptPath)) {
            scriptPath = DEFAULT_MODULE;
        }

        Endpoint endpoint = endpointServer.getEndpoint(scriptPath);

        // Returning false tells Jetty this handler did not take the request, so it can go on to
        // other handlers.
        if (endpoint == null) {
            return false;
        }

        try {
            for (HttpField field : request.getHeaders()) {
                endpoint.headers.put(field.getName(), field.getValue());
            }
        } catch (Exception ignore) {
        }

        endpoint.meta.put("ip", Request.getRemoteAddr(request));

        // GET takes its parameters from the query string; every other method parses the body,
        // which gives an empty map if parsing fails.
        Map<String, Object> params =
                request.getMethod().equals("GET")
                        ? Utils.toMap(org.tormevia.token.utils.Request.parseQuery(request.getHttpURI().getQuery()))
                        : parseBody(request);

        try {

            // a contract's script path keeps its query: its accounts are delegated to the whole of it
            String query = request.getHttpURI().getQuery();
            endpoint.run(query == null ? scriptPath : scriptPath + "?" + query, params);

            if (request.getMethod().equals("GET")
            ) {
                String ext = Utils.extractExtension(scriptPath);
                // With no extension the directory's index is used, e.g. "shop" gives
                // "shop/index.mustache", while "feed.xml" gives "feed.xml.mustache" served with
                // the type for "xml".
                String mustacheFile = ext == null ? (scriptPath + "/index.mustache") : (scriptPath + ".mustache");

                if (Utils.fileExists(mustacheFile)) {

                    String localizedFile = Utils.getTranslationFilepath(mustacheFile, endpoint.getLanguage());
                    if (Utils.fileExists(localizedFile)) {
                        mustacheFile = localizedFile;
                    }

                    if (Node.isDebugMode) {
                        factory = new DefaultMustacheFactory();
                    }

                    Mustache template = factory.compile(mustacheFile);
                    StringWriter writer = new StringWriter();
                    String rendered = template.execute(writer, endpoint.responseObj).toString();

                    response.getHeaders().add("Content-Security-Policy", "frame-src 'none'");
                    response.getHeaders().add("X-Frame-Options", "DENY");

                    response.getHeaders().add(
                            HttpHeader.CONTENT_TYPE,
                            new MimeTypes().getMimeForExtension(ext == null ? "html" : ext) + ";charset=utf-8"
                    );
                    response.setStatus(200);
                    response.write(true, ByteBuffer.wrap(rendered.getBytes(StandardCharsets.UTF_8)), callback);

                    return true;
                }
            }

            // A null result becomes a bare Get.Response, so the client still receives {"success":
            // true}.
            if (endpoint.responseObj == null) {
                endpoint.responseObj = new Get.Response();
            }

            // Paths containing "hook" also print their JSON response to standard output.
            if (scriptPath.contains("hook")) {
                System.out.println(gson.toJson(endpoint.responseObj));
            }

            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json;charset=utf-8");
            response.setStatus(200);
            response.write(true, ByteBuffer.wrap(gson.toJson(endpoint.responseObj).getBytes(StandardCharsets.UTF_8)), callback);

        } catch (Exception e) {
            catchError(e, request, response, callback);
        }

        // Also reached after catchError, which has already written the 500 response.
        return true;
    }

    /**
     * Builds the client's error body from the parsed params, the message and any ContractException
     * data, then writes it with status 500.
     */
    public static void catchError(Exception e, Request request, Response response, Callback callback) {

        Map<String, Object> error = new LinkedHashMap<>();

        try {

            error.put("params", parseBody(request));
            // only a rejection's message is the client's; any other stays in the log
            error.put("message", e instanceof ContractException ? e.getMessage() : "internal error");
            if (e instanceof ContractException) {
                error.put("data", ((ContractException)e).data);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String responseStr = gson.toJson(error);
        // request params may carry passwords, so they are kept out of the log; the stack is logged only
        Map<String, Object> logged = new LinkedHashMap<>(error);
        logged.remove("params");
        logged.put("stack", Utils.getStackTrace(e));
        System.out.println("error: " + gson.toJson(logged));

        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json;charset=utf-8");
        response.setStatus(500);
        response.write(true, ByteBuffer.wrap(responseStr.getBytes(StandardCharsets.UTF_8)), callback);
    }

    /**
     * Reads the whole body as UTF-8 and parses it into a map; any failure is printed and yields an
     * empty map instead of an exception.
     */
    public static Map<String, Object> parseBody(Request request) {
        try {
            return Utils.parseMap(Content.Source.asString(request, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    /**
     * Looks up the endpoint for a path given without its leading slash; null makes the handler
     * decline the request.
     */
    public interface EndpointServer {
        Endpoint getEndpoint(String scriptPath);
    }
}
