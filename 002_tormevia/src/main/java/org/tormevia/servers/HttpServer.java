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
import org.tormevia.servers.handlers.ApiHandler;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.servers.model.Subscription;
import org.tormevia.token.utils.Settings;

public abstract class HttpServer implements ApiHandler.EndpointSever, WssServer.Callback {

    private final Server server;

    public static final String APP = "https";
    private static final Integer HTTP_PORT = Settings.getInteger("http", "port", 80);
    private static final Integer PORT = Settings.getInteger("https", "port", 443);
    private static final String KEYSTORE_FILENAME = Settings.get(APP, "keystore_filename");
    private static final String KEYSTORE_PASSWORD = Settings.get(APP, "keystore_password");
    private static final String KEYSTORE_MANAGER_PASSWORD = Settings.get(APP, "keystore_manager_password");

    @Override
    public abstract Endpoint getEndpoint(String servletPath);

    @Override
    public void onMessage(Subscription sub) {
    }

    public HttpServer() throws Exception {

        // --- 1. REST API контекст ---
        ContextHandlerCollection contexts = new ContextHandlerCollection();

        ContextHandler apiContext = new ContextHandler("/");
        apiContext.setHandler(new ApiHandler(this));
        contexts.addHandler(apiContext);

        // --- 2. Static resources context ---
        ContextHandler staticContext = new ContextHandler("/");
        Path contextPath = new File(".").toPath().toRealPath();

        ResourceHandler resourceHandler = new ResourceHandler();
        resourceHandler.setBaseResourceAsString(contextPath.toString());

        // заголовки безопасности (через вставку в цепочку handler'ов)
        staticContext.setHandler(resourceHandler);
        staticContext.insertHandler(new Handler.Wrapper() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                response.getHeaders().add("Content-Security-Policy", "frame-src 'none'");
                response.getHeaders().add("X-Frame-Options", "DENY");
                response.getHeaders().add("X-Content-Type-Options", "nosniff");
                response.getHeaders().add("Referrer-Policy", "no-referrer-when-downgrade");
                return super.handle(request, response, callback);
            }
        });

        staticContext.getMimeTypes().addMimeMapping("md", "text/markdown; charset=UTF-8");
        staticContext.getMimeTypes().addMimeMapping("txt", "text/plain; charset=UTF-8");
        contexts.addHandler(staticContext);

        // --- 3. WebSocket context ---
        ServletContextHandler wsContext = new ServletContextHandler();
        wsContext.addServlet(new ServletHolder(new JettyWebSocketServlet() {
            @Override
            protected void configure(JettyWebSocketServletFactory factory) {
                factory.setIdleTimeout(Duration.ofMinutes(5));
                factory.addMapping("/", (req, res) -> new WssServer(HttpServer.this));
            }
        }), "/ws");
        JettyWebSocketServletContainerInitializer.configure(wsContext, null);
        contexts.addHandler(wsContext);

        // === сервер ===
        server = new Server();

        // HTTP config
        HttpConfiguration http_config = new HttpConfiguration();
        http_config.addCustomizer(new ForwardedRequestCustomizer());
        http_config.setSecurePort(PORT);
        http_config.setSecureScheme("https");

        int acceptQueueSize = 8;
        int acceptors = 8;
        int selectors = -1;
        Duration timeout = Duration.of(3, ChronoUnit.MINUTES);

        ServerConnector http = new ServerConnector(server, null, null, null, acceptors, selectors, new HttpConnectionFactory(http_config));
        http.setPort(HTTP_PORT);
        http.setIdleTimeout(timeout.toMillis());
        http.setAcceptQueueSize(acceptQueueSize);


        // --- Gzip ---
        GzipHandler gzip = new GzipHandler();
        gzip.setIncludedMimeTypes("text/html", "text/plain", "text/css", "application/javascript", "application/json",
                "image/svg+xml");
        gzip.setHandler(contexts);

        // --- Redirect www → non-www ---
        RewriteHandler rewrite = new RewriteHandler();

        RedirectRegexRule redirectRule = new RedirectRegexRule();
        redirectRule.setRegex("http[s]?://www\\.(.*)");
        redirectRule.setLocation("https://$1");


        rewrite.addRule(redirectRule);
        rewrite.setHandler(gzip); // → gzip


        // HTTPS (проверяем keystore)
        File sslKeyStore = new File(KEYSTORE_FILENAME);
        if (sslKeyStore.exists()) {
            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(sslKeyStore.getAbsolutePath());
            sslContextFactory.setKeyStorePassword(KEYSTORE_PASSWORD);
            sslContextFactory.setKeyManagerPassword(KEYSTORE_MANAGER_PASSWORD);

            HttpConfiguration https_config = new HttpConfiguration(http_config);
            https_config.addCustomizer(new SecureRequestCustomizer());

            ServerConnector https = new ServerConnector(server, new SslConnectionFactory(sslContextFactory, "http/1.1"),
                    new HttpConnectionFactory(https_config));
            https.setPort(PORT);
            https.setIdleTimeout(timeout.toMillis());
            https.setAcceptQueueSize(acceptQueueSize);

            server.setConnectors(new Connector[]{http, https});
            // --- HTTP → HTTPS redirect ---
            SecuredRedirectHandler redirect = new SecuredRedirectHandler();
            redirect.setHandler(gzip);   // все HTTPS → gzip
            server.setHandler(redirect);

            System.out.println("HTTPS включен, редирект и GZIP настроены");
        } else {
            server.setConnectors(new Connector[]{http});
            server.setHandler(gzip);

            System.out.println("keystore.jks не найден, HTTPS отключен (работает только HTTP)");
        }
    }

    public void start() throws Exception {
        new FtpServer().start();
        server.start();

    }
}
