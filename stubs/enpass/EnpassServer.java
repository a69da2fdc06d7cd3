/*
 * A stand-in for the enPass SSO server, not the server itself: it lets the enPass client be tried
 * and tested on this machine. It keeps its sign-in sessions and tickets in memory and computes every
 * answer from the request: the login form, service tickets (good once, for one service), the
 * IDP/INV/LOG markers, simpleValidate, serviceValidate with the pgtUrl callback, proxy,
 * healthyCheck, idPRegister (DESede with the shared IdP key), changeUser and logout.
 *
 * Start: java stubs/enpass/EnpassServer.java [port] [IdP key] [registered IdP context URLs, comma separated]
 * or with -Denpass.port, -Denpass.idpKey and -Denpass.idpContexts;
 * defaults: 8081, the example's key, http://localhost:8080.
 */
package enpass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EnpassServer implements HttpHandler {
    private static final String COOKIE = "ENPASS_SSO";

    /** A sign-in session: the user and the attributes that its tickets carry. */
    static class Session {
        String user;
        Map attributes;
    }

    /** A service or proxy ticket, or a proxy granting ticket, of a session. */
    static class Grant {
        String tgt;
        String service;
        List proxies;

        Grant(String tgt, String service, List proxies) {
            this.tgt = tgt;
            this.service = service;
            this.proxies = proxies;
        }
    }

    private final Map sessions = Collections.synchronizedMap(new HashMap());
    private final Map tickets = Collections.synchronizedMap(new HashMap());
    private final Map pgts = Collections.synchronizedMap(new HashMap());
    private final byte[] idpKey;
    private final List idpContexts;
    private HttpServer server;

    private EnpassServer(String idpKey, String idpContexts) throws IOException {
        this.idpKey = idpKey.getBytes("UTF-8");
        this.idpContexts = Arrays.asList(idpContexts.split(","));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("enpass.port", "8081"));
        String key = args.length > 1 ? args[1] : System.getProperty("enpass.idpKey", "enpass-stand-in-IdP-key!");
        String contexts = args.length > 2 ? args[2] : System.getProperty("enpass.idpContexts", "http://localhost:8080");
        start(port, key, contexts);
        System.out.println("enPass server stand-in on http://localhost:" + port + "/");
    }

    public static EnpassServer start(int port, String idpKey, String idpContexts) throws IOException {
        EnpassServer stub = new EnpassServer(idpKey, idpContexts);
        stub.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        stub.server.createContext("/", stub);
        stub.server.setExecutor(Executors.newCachedThreadPool());
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "999 " + e);
        }
    }

    private void answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().split(";")[0];  // the client's encodeURL may add ;jsessionid=
        String op = path.substring(path.lastIndexOf('/') + 1);
        boolean post = "POST".equals(ex.getRequestMethod());
        Map params = parse(ex.getRequestURI().getRawQuery());
        String service = (String) params.get("service");

        if (op.equals("idPRegister")) {
            if (!idpContexts.contains(ex.getRequestHeaders().getFirst("idPCtxtPathURL"))) {
                send(ex, 200, "text/plain", "001");
                return;
            }
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(idpKey, "DESede"));
            Map info = (Map) new ObjectInputStream(new ByteArrayInputStream(cipher.doFinal(read(ex.getRequestBody())))).readObject();
            send(ex, 200, "text/plain", newSession((String) info.get("_enpass_id_"), info));
        } else if (op.equals("login") && post) {
            params.putAll(parse(new String(read(ex.getRequestBody()), "UTF-8")));
            service = (String) params.get("service");
            String user = (String) params.get("user");
            if (user == null || user.trim().length() == 0) {
                loginForm(ex, service);
                return;
            }
            Map attributes = new HashMap();
            String[] lines = String.valueOf(params.get("attributes")).split("\n");
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                if (eq > 0) {
                    attributes.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
                }
            }
            String tgt = newSession(user.trim(), attributes);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + tgt + "; Path=/");
            redirect(ex, service, newTicket(tgt, service, new ArrayList()));
        } else if (op.equals("login") || op.equals("changeUser")) {
            String tgt = (String) params.get("tgtId");
            if (tgt == null) {
                tgt = cookie(ex);
            } else {
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + tgt + "; Path=/");
            }
            boolean live = tgt != null && sessions.containsKey(tgt);
            String assertion = (String) params.get("assertion");
            if (assertion != null && assertion.indexOf('@') > 0) {
                Grant pgt = (Grant) pgts.get(assertion.substring(assertion.indexOf('@') + 1));
                live = live && pgt != null && sessions.containsKey(pgt.tgt);
            }
            if (assertion != null && !live) {
                redirect(ex, service, "INV-" + UUID.randomUUID());
            } else if (live) {
                redirect(ex, service, newTicket(tgt, service, new ArrayList()));
            } else if ("client".equals(params.get("gateway"))) {
                redirect(ex, service, "IDP-" + UUID.randomUUID());
            } else {
                loginForm(ex, service);
            }
        } else if (op.equals("logout")) {
            String tgt = cookie(ex);
            if (tgt != null) {
                sessions.remove(tgt);
            }
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
            redirect(ex, service, "LOG-" + UUID.randomUUID());
        } else if (op.equals("simpleValidate") || op.equals("serviceValidate")) {
            String ticket = (String) params.get("epTicket");
            Grant grant = ticket != null && ticket.startsWith("TGT-")
                    ? new Grant(ticket, service, new ArrayList()) : (Grant) tickets.remove(ticket);
            Session session = grant == null ? null : (Session) sessions.get(grant.tgt);
            if (session == null || !grant.service.equals(service)) {
                send(ex, 200, "text/xml; charset=UTF-8", "<serviceResponse><authenticationFailure code=\"INVALID_TICKET\">ticket "
                        + esc(ticket) + " not recognized for service " + esc(service) + "</authenticationFailure></serviceResponse>");
                return;
            }
            StringBuffer xml = new StringBuffer("<serviceResponse><authenticationSuccess><user>").append(esc(session.user)).append("</user>");
            for (Iterator it = session.attributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry attribute = (Map.Entry) it.next();
                xml.append('<').append(attribute.getKey()).append('>').append(esc(String.valueOf(attribute.getValue())))
                        .append("</").append(attribute.getKey()).append('>');
            }
            String pgtUrl = (String) params.get("pgtUrl");
            if (pgtUrl != null) {
                String pgt = "PGT-" + UUID.randomUUID();
                String iou = "PGTIOU-" + UUID.randomUUID();
                HttpURLConnection call = (HttpURLConnection) new URL(pgtUrl + (pgtUrl.indexOf('?') < 0 ? "?" : "&")
                        + "pgtIou=" + iou + "&pgtId=" + pgt).openConnection();
                if (call.getResponseCode() == 200) {
                    List chain = new ArrayList(grant.proxies);
                    chain.add(0, pgtUrl);
                    pgts.put(pgt, new Grant(grant.tgt, null, chain));
                    xml.append("<proxyGrantingTicket>").append(iou).append("</proxyGrantingTicket>");
                }
            }
            if (!grant.proxies.isEmpty()) {
                xml.append("<proxies>");
                for (Iterator it = grant.proxies.iterator(); it.hasNext();) {
                    xml.append("<proxy>").append(esc((String) it.next())).append("</proxy>");
                }
                xml.append("</proxies>");
            }
            send(ex, 200, "text/xml; charset=UTF-8", xml.append("</authenticationSuccess></serviceResponse>").toString());
        } else if (op.equals("proxy")) {
            Grant pgt = (Grant) pgts.get(params.get("pgt"));
            String target = (String) params.get("targetService");
            if (pgt == null || target == null || !sessions.containsKey(pgt.tgt)) {
                send(ex, 200, "text/xml; charset=UTF-8", "<serviceResponse><proxyFailure code=\"INVALID_TICKET\">pgt "
                        + esc((String) params.get("pgt")) + " not recognized</proxyFailure></serviceResponse>");
                return;
            }
            send(ex, 200, "text/xml; charset=UTF-8", "<serviceResponse><proxySuccess><proxyTicket>"
                    + newTicket(pgt.tgt, target, pgt.proxies) + "</proxyTicket></proxySuccess></serviceResponse>");
        } else if (op.equals("healthyCheck")) {
            send(ex, 200, "text/plain", "OK");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private String newSession(String user, Map attributes) {
        Session session = new Session();
        session.user = user;
        session.attributes = attributes;
        String tgt = "TGT-" + UUID.randomUUID();
        sessions.put(tgt, session);
        return tgt;
    }

    private String newTicket(String tgt, String service, List proxies) {
        String ticket = (proxies.isEmpty() ? "ST-" : "PT-") + UUID.randomUUID();
        tickets.put(ticket, new Grant(tgt, service, proxies));
        return ticket;
    }

    private static void redirect(HttpExchange ex, String service, String ticket) throws IOException {
        if (service == null || service.length() == 0) {
            send(ex, 200, "text/plain", "Done: no service to go back to.");
            return;
        }
        ex.getResponseHeaders().set("Location", service + (service.indexOf('?') < 0 ? "?" : "&") + "epTicket=" + ticket);
        send(ex, 302, "text/plain", "");
    }

    private static void loginForm(HttpExchange ex, String service) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", "<html><body><h3>enPass server stand-in: sign in</h3>"
                + "<form method=\"post\" action=\"login\"><input type=\"hidden\" name=\"service\" value=\"" + esc(service) + "\">"
                + "<p>User id <input name=\"user\"></p><p>Attributes, one name=value a line<br><textarea name=\"attributes\"></textarea></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>");
    }

    private static String cookie(HttpExchange ex) {
        List headers = ex.getRequestHeaders().get("Cookie");
        for (int h = 0; headers != null && h < headers.size(); h++) {
            String[] cookies = ((String) headers.get(h)).split(";");
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].trim().startsWith(COOKIE + "=")) {
                    return cookies[i].trim().substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private static Map parse(String query) throws IOException {
        Map params = new HashMap();
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
