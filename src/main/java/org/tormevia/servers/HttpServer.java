/*
 * Builds a Jetty server that serves the API handler, static files from the working directory and a
 * WebSocket endpoint at /ws, all behind one GzipHandler. Subclasses supply getEndpoint, since
 * ApiHandler receives this object as its EndpointServer, and may override onMessage to see
 * subscriptions reported by WssServer. The constructor only assembles handlers and connectors;
 * start launches an FTP server and then Jetty. When the keystore file exists, both an HTTP and an
 * HTTPS connector listen and plain HTTP is redirected to HTTPS; otherwise only HTTP is served.
 */
package org.tormevia.servers;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.rewrite.handler.RedirectRegexRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.tormevia.gdb.BigArray;
import org.tormevia.servers.handlers.ApiHandler;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.servers.model.Subscription;
import org.tormevia.storage.Copy;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Settings;

public abstract class HttpServer implements ApiHandler.EndpointServer, WssServer.Callback {

    private final Server server;
    public static final String APP = "https";

    /**
     * Read once at class load from settings; HTTP defaults to port 80 and HTTPS to 443, and the
     * keystore file name is also a path the static wrapper refuses to serve.
     */
    private static final Integer HTTP_PORT = Settings.getInteger("http", "port", 80);
    private static final Integer PORT = Settings.getInteger(APP, "port", 443);
    private static final String KEYSTORE_FILENAME = Settings.get(APP, "keystore_filename");
    private static final String KEYSTORE_PASSWORD = Settings.get(APP, "keystore_password");
    private static final String KEYSTORE_MANAGER_PASSWORD = Settings.get(APP, "keystore_manager_password");

    @Override
    public abstract Endpoint getEndpoint(String name);


    public HttpServer() throws Exception {

        // Contexts are tried in the order added for a matching path, so the API handler sees each
        // request first and the static context only gets requests it declines.
        ContextHandlerCollection contexts = new ContextHandlerCollection();

        ContextHandler apiHandler = new ContextHandler("/");
        apiHandler.setHandler(new ApiHandler(this));
        contexts.addHandler(apiHandler);

        // Статические файлы (ResourceHandler)
        ContextHandler staticHandler = new ContextHandler("/");
        // Static files are served from the process working directory, resolved to its real path,
        // but for the node's own files (see the wrapper below). The directory must exist, or
        // toRealPath throws.
        Path root = new File(".").toPath().toRealPath();
        ResourceHandler resourceHandler = new ResourceHandler();
        resourceHandler.setBaseResourceAsString(root.toString());
        staticHandler.setHandler(resourceHandler);

        // Обёртка добавляет заголовки безопасности к ответам статики
        staticHandler.insertHandler(new Handler.Wrapper() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                // the node's own files are not served: settings, cell sizes, request log, keystore, db-* and storage
                String path = Request.getPathInContext(request).substring(1), top = path.split("/")[0];
                // top is the first path segment, so "/docs/a.md" gives "docs" and "/app.ini" gives
                // "app.ini", which is declined; the keystore is compared against the whole path.
                // Returning false leaves the request unhandled by this context.
                if (top.endsWith(".ini") || top.equals(Send.REQUESTS_FILENAME) || path.equals(KEYSTORE_FILENAME)
                        || top.startsWith(BigArray.DB) || top.equals(Copy.STORAGE_DIR)) return false;
                // Headers are added before delegating, so they appear on every response the
                // resource handler writes.
                var headers = response.getHeaders();
                headers.add("Content-Security-Policy", "frame-src 'none'");
                headers.add("X-Frame-Options", "DENY");
                headers.add("X-Content-Type-Options", "nosniff");
                headers.add("Referrer-Policy", "no-referrer-when-downgrade");
                return super.handle(request, response, callback);
            }
        });
        // Markdown and plain-text files are sent with an explicit UTF-8 charset.
        staticHandler.getMimeTypes().addMimeMapping("md", "text/markdown; charset=UTF-8");
        staticHandler.getMimeTypes().addMimeMapping("txt", "text/plain; charset=UTF-8");

        contexts.addHandler(staticHandler);

        // WebSocket
        ServletContextHandler wsHandler = new ServletContextHandler();
        wsHandler.addServlet(new ServletHolder(new JettyWebSocketServlet() {
            @Override
            protected void configure(JettyWebSocketServletFactory factory) {
                factory.setIdleTimeout(Duration.ofMinutes(5));
                // Each upgraded connection gets its own WssServer with this server as callback,
                // but WssServer's channel map is static, so all connections share subscriptions;
                // idle sockets close after five minutes.
                factory.addMapping("/", (req, res) -> new WssServer(HttpServer.this));
            }
        }), "/ws");
        // Installs the Jetty WebSocket container on this context, which the servlet needs before
        // it can accept upgrades.
        JettyWebSocketServletContainerInitializer.configure(wsHandler, null);
        contexts.addHandler(wsHandler);

        // === Конфигурация серверов (HTTPS + редирект + GZIP) ===
        server = new Server();
        HttpConfiguration http_config = new HttpConfiguration();
        // ForwardedRequestCustomizer takes client address and scheme from Forwarded or
        // X-Forwarded-* headers when a proxy is in front; the secure port and scheme set here are
        // the target of the HTTPS redirect.
        http_config.addCustomizer(new ForwardedRequestCustomizer());
        http_config.setSecurePort(HttpServer.PORT);
        http_config.setSecureScheme("https");

        Duration idleTimeout = Duration.of(3, ChronoUnit.MINUTES);
        int acceptorCount = 8;
        // -1 lets Jetty pick the selector count from the number of CPUs.
        int selectorCount = -1;

        // === HTTP-коннектор ===
        ServerConnector http = new ServerConnector(server, null, null, null, acceptorCount, selectorCount,
                new ConnectionFactory[]{
                        new HttpConnectionFactory(http_config)
                });
        http.setPort(HTTP_PORT);
        http.setIdleTimeout(idleTimeout.toMillis());
        // Up to eight pending connections wait in the accept backlog; both connectors share the
        // three-minute idle timeout.
        http.setAcceptQueueSize(8);

        GzipHandler gzip = new GzipHandler();
        // Only these content types are compressed; other images and binary types pass through
        // unchanged.
        gzip.setIncludedMimeTypes("text/html", "text/plain", "text/css", "application/javascript", "application/json", "image/svg+xml");
        gzip.setHandler(contexts);

        RewriteHandler rewrite = new RewriteHandler();
        RedirectRegexRule wwwRule = new RedirectRegexRule();
        wwwRule.setRegex("http[s]?://www\\.(.*)");
        wwwRule.setLocation("https://$1");
        rewrite.addRule(wwwRule);
        rewrite.setHandler(gzip);

        File keystoreFile = new File(KEYSTORE_FILENAME);

        // The mere existence of the keystore file decides between the HTTPS setup and HTTP only.
        if (keystoreFile.exists()) {
            // === Включен HTTPS ===
            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
            sslContextFactory.setKeyStorePassword(KEYSTORE_PASSWORD);
            sslContextFactory.setKeyManagerPassword(KEYSTORE_MANAGER_PASSWORD);
            sslContextFactory.setEndpointIdentificationAlgorithm(null);

            HttpConfiguration https_config = new HttpConfiguration(http_config);
            // A copy of the HTTP settings plus SecureRequestCustomizer, which marks requests on
            // this connector as secure so the redirect handler lets them through.
            https_config.addCustomizer(new SecureRequestCustomizer());

            // TLS is unwrapped first and the decrypted bytes go to the HTTP/1.1 factory.
            ServerConnector https = new ServerConnector(server,
                    new ConnectionFactory[]{
                            new SslConnectionFactory(sslContextFactory, "http/1.1"),
                            new HttpConnectionFactory(https_config)
                    });
            https.setPort(PORT);
            https.setIdleTimeout(idleTimeout.toMillis());
            https.setAcceptQueueSize(8);

            // Оба коннектора
            server.setConnectors(new Connector[]{http, https});

            // Редирект http→https
            SecuredRedirectHandler httpsRedirect = new SecuredRedirectHandler();
            // Non-secure requests are redirected to the secure port; secure ones continue into the
            // gzip chain holding all contexts.
            httpsRedirect.setHandler(gzip);
            server.setHandler(httpsRedirect);

            System.out.println("HTTPS включен, редирект и GZIP настроены");
        } else {
            // === Без keystore: только HTTP ===
            server.setConnectors(new Connector[]{http});
            server.setHandler(gzip);

            System.out.println("keystore.jks не найден, HTTPS отключен (работает только HTTP)");
        }
    }

    /**
     * The FTP server is already started if Jetty's start then throws.
     */
    public void start() throws Exception {
        (new FtpServer()).start();
        server.start();
    }

    /**
     * Subscriptions reported by WssServer are ignored unless a subclass overrides this.
     */
    @Override
    public void onMessage(Subscription subscription) { }
}
