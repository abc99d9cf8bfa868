// Stand-in for the gateway server and sign-in service (see GATEWAY.md): the sign-in pages.
// GET LOGIN_PATH?... shows a plain form; posting it checks the password, then either sets the
// cookie OTDSTicket=<ticket> and redirects to the RFA target (ticket login), or issues a code and
// redirects to redirect_uri&code=<code> (OAuth2). TOKEN_PATH (the login URL with "login" replaced
// by "oauth2/token", as the client builds it) exchanges codes and refresh tokens.
package host.gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class SignInPages {
    static final String BASE = "/signin/";
    static final String LOGIN_PATH = "/signin/login";
    static final String TOKEN_PATH = "/signin/oauth2/token";
    private static final long REFRESH_LIFETIME_MS = 30L * 24 * 3600_000L;
    private static final long CODE_LIFETIME_MS = 300_000L;

    private final GatewayServer gw;

    SignInPages(GatewayServer gw) {
        this.gw = gw;
    }

    void handle(HttpExchange ex, String method, String path) throws IOException {
        if (path.equals(LOGIN_PATH) && method.equals("GET")) {
            page(ex, 200, GatewayServer.form(ex.getRequestURI().getRawQuery()), null);
        } else if (path.equals(LOGIN_PATH) && method.equals("POST")) {
            submit(ex, GatewayServer.form(new String(GatewayServer.body(ex), StandardCharsets.UTF_8)));
        } else if (path.equals(TOKEN_PATH) && method.equals("POST")) {
            token(ex, GatewayServer.form(new String(GatewayServer.body(ex), StandardCharsets.UTF_8)));
        } else {
            GatewayServer.send(ex, 404, null, null);
        }
    }

    /** The sign-in form; the query's other values (RFA, redirect_uri, ...) ride along as hidden fields. */
    private void page(HttpExchange ex, int code, Map<String, String> query, String error) throws IOException {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in</title></head><body>\n");
        h.append("<h1>Sign in</h1>\n");
        if (error != null) h.append("<p id=\"error\">").append(esc(error)).append("</p>\n");
        h.append("<form method=\"post\" action=\"").append(LOGIN_PATH).append("\">\n");
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (e.getKey().equals("username") || e.getKey().equals("password") || e.getKey().equals("otdsauth")) continue;
            h.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                    .append(esc(e.getValue())).append("\">\n");
        }
        h.append("<label>User name <input type=\"text\" id=\"otds_username\" name=\"username\" value=\"")
                .append(esc(query.getOrDefault("username", ""))).append("\"></label>\n");
        h.append("<label>Password <input type=\"password\" id=\"otds_password\" name=\"password\"></label>\n");
        h.append("<input type=\"submit\" value=\"Sign in\">\n</form></body></html>\n");
        GatewayServer.send(ex, code, "text/html;charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void submit(HttpExchange ex, Map<String, String> form) throws IOException {
        String user = gw.checkPassword(form.get("username"), form.get("password"));
        if (user == null) {
            page(ex, 401, form, "Wrong user name or password.");
            return;
        }
        String target;
        if ("code".equals(form.get("response_type"))) {
            if (!GatewayServer.OAUTH_CLIENT_ID.equals(form.get("client_id")) || form.get("redirect_uri") == null) {
                GatewayServer.send(ex, 400, null, null);
                return;
            }
            String redirect = form.get("redirect_uri");
            target = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + gw.issue("code", user, CODE_LIFETIME_MS);
        } else {
            String rfa = form.getOrDefault("RFA", "");
            target = rfa.substring(rfa.indexOf(':') + 1); // RFA is "<resource>:<url>"
            String ticket = gw.issue("ticket", user, gw.tokenLifetimeMs());
            // The ticket is handed back only as a cookie with Path=/, so it covers the whole
            // server; the OAuth2 branch above sets no cookie.
            ex.getResponseHeaders().add("Set-Cookie", "OTDSTicket=" + ticket + "; Path=/");
        }
        ex.getResponseHeaders().set("Location", target);
        GatewayServer.send(ex, 302, null, null);
    }

    /** The OAuth2 token endpoint: authorization_code, refresh_token, and refresh_token with scope otdsssoticket. */
    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        if (!GatewayServer.OAUTH_CLIENT_ID.equals(form.get("client_id"))) {
            error(ex, "invalid_client", "Unknown client_id");
            return;
        }
        String grantType = form.get("grant_type");
        GatewayServer.Grant g;
        String refresh;
        if ("authorization_code".equals(grantType)) {
            g = gw.check(form.get("code"), "code");
            refresh = g == null ? null : gw.issue("refresh", g.user, REFRESH_LIFETIME_MS);
        } else if ("refresh_token".equals(grantType)) {
            refresh = form.get("refresh_token");
            g = gw.check(refresh, "refresh");
        } else {
            error(ex, "unsupported_grant_type", "Unsupported grant_type " + grantType);
            return;
        }
        if (g == null) {
            error(ex, "invalid_grant", "The code or refresh token is not valid");
            return;
        }
        boolean sso = "otdsssoticket".equals(form.get("scope"));
        Map<String, Object> m = new LinkedHashMap<>();
        // With scope otdsssoticket, the access token is a "ticket" grant, the same kind the login
        // form puts in the OTDSTicket cookie, with the same lifetime, and it is typed OTDSSSO
        // instead of Bearer.
        m.put("access_token", gw.issue(sso ? "ticket" : "access", g.user, gw.tokenLifetimeMs()));
        m.put("token_type", sso ? "OTDSSSO" : "Bearer");
        m.put("expires_in", gw.tokenLifetimeMs() / 1000);
        // A refresh_token grant returns the refresh token it was given. Only the
        // authorization_code grant issues a new one, valid for 30 days.
        m.put("refresh_token", refresh);
        GatewayServer.sendJson(ex, 200, m);
    }

    private static void error(HttpExchange ex, String error, String description) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        GatewayServer.sendJson(ex, 400, m);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
