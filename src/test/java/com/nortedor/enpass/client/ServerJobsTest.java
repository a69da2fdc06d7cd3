/*
 * Runs the client's server-facing jobs over real HTTP against a local EnpassServer. It covers
 * one-time ticket validation, proxy tickets through the callback servlet, replay of a POST made
 * before login, IdP registration and its error codes, a ticket carried in a domain cookie, and the
 * health checker's choice of server URL. The server starts once for the class, and before each
 * test the shared properties point c2s and s2s at it.
 */
package com.nortedor.enpass.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nortedor.enpass.client.auxil.EnpassProxyCallbackServlet;
import com.nortedor.enpass.client.auxil.HealthyChecker;
import com.nortedor.enpass.client.auxil.IdPRegister;
import com.nortedor.enpass.client.exception.EpException;
import com.nortedor.enpass.client.util.HttpClient3Factory;
import com.nortedor.enpass.client.util.PropMngr;
import com.nortedor.enpass.client.validation.Assertion;
import com.nortedor.enpass.client.validation.Ep20TicketValidator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import enpass.EnpassServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * The jobs that talk to the enPass server, against the stand-in in stubs/.
 */
public class ServerJobsTest {
    /**
     * The same key is given to the server at start and, in setUp, as enpass.client.IdP.key, so
     * both sides use one key.
     */
    private static final String KEY = "0123456789abcdefghijklmn";
    private static EnpassServer server;
    private static String serverUrl;
    private MockHttpSession session;
    private MockHttpServletResponse response;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port. serverUrl ends in a slash because the client
        // appends paths such as login? and proxy? directly to it.
        server = EnpassServer.start(0, KEY, "http://localhost");
        serverUrl = "http://localhost:" + server.getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Properties props = PropMngr.getInst().getProps();
        // PropMngr is shared with every other test in the JVM, so its properties are cleared and
        // set again before each test.
        props.clear();
        props.setProperty("enpass.server.url.c2s", serverUrl);
        props.setProperty("enpass.server.url.s2s", serverUrl);
        props.setProperty("enpass.client.metaDataNameList", "name");
        props.setProperty("enpass.client.mask.file", "/enpass-mask.properties");
        props.setProperty("enpass.client.IdP.key", KEY);
        session = new MockHttpSession();
    }

    /** Where the URL redirects to, as a browser would see it. */
    static String location(String url, String form) throws IOException {
        // Redirects are not followed, so the Location header can be read; it is null when the
        // answer is not a redirect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return connection.getHeaderField("Location");
    }

    /** Signs in on the stand-in's login form and gives the ticket that it sends back to the service. */
    static String signIn(String service, String user, String attributes) throws IOException {
        // Posts the login form, and the server must redirect back to the service. The ticket is
        // all text after the nine characters of epTicket=, so it must be the last parameter.
        String back = location(serverUrl + "login", "service=" + URLEncoder.encode(service, "UTF-8") + "&user=" + user
                + "&attributes=" + URLEncoder.encode(attributes, "UTF-8"));
        assertTrue(back, back.startsWith(service));
        return back.substring(back.indexOf("epTicket=") + 9);
    }

    private EnpassClient client(MockHttpServletRequest request) {
        response = new MockHttpServletResponse();
        return new EnpassClient(request, response);
    }

    /**
     * A full sign-in means doLogin returns true with RETURN_OK, and the session yields both the id
     * and the name attribute.
     */
    private void assertSignedIn(String uri, String id, String name) {
        EnpassClient client = client(EnpassClientTest.request("GET", uri, session));
        assertTrue(client.doLogin());
        assertEquals(EnpassClient.RETURN_OK, client.getReturnCode());
        assertEquals(id, client.getSsoId());
        assertEquals(name, client.getValue("name"));
    }

    @Test
    public void loginWithSimpleValidation() throws IOException {
        EnpassClient client = client(EnpassClientTest.request("GET", "/app/page.jsp?a=1&b=2", session));
        // Without a ticket, the client redirects to the server's login with the whole request URL,
        // encoded, as service.
        assertFalse(client.doLogin());
        assertEquals(serverUrl + "login?service=" + URLEncoder.encode("http://localhost/app/page.jsp?a=1&b=2", "UTF-8"),
                response.getRedirectedUrl());
        String ticket = signIn("http://localhost/app/page.jsp?a=1&b=2", "alice", "name=Alice Kim");
        assertSignedIn("/app/page.jsp?a=1&b=2&epTicket=" + ticket, "alice", "Alice Kim");

        // Validating the same ticket a second time fails with RETURN_TICKET_ERROR.
        client = client(EnpassClientTest.request("GET", "/app/page.jsp?a=1&b=2&epTicket=" + ticket, session));
        assertFalse("a ticket is good once", client.doLogin());
        assertEquals(EnpassClient.RETURN_TICKET_ERROR, client.getReturnCode());
    }

    @Test
    public void proxyTicketsThroughTheCallback() throws Exception {
        // A local HTTP server on a free port serves the callback path. Each request becomes a mock
        // request whose query supplies pgtIou and pgtId, and it goes to a new
        // EnpassProxyCallbackServlet. The servlet's status is sent back with no body.
        HttpServer callback = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        callback.createContext("/proxyCallback", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                MockHttpServletResponse callbackResponse = new MockHttpServletResponse();
                try {
                    new EnpassProxyCallbackServlet().service(
                            EnpassClientTest.request("GET", exchange.getRequestURI().toString(), new MockHttpSession()), callbackResponse);
                } catch (ServletException e) {
                    // HttpHandler.handle may throw only IOException, so the servlet error is
                    // wrapped.
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(callbackResponse.getStatus(), -1);
                exchange.close();
            }
        });
        callback.start();
        String callbackUrl = "http://localhost:" + callback.getAddress().getPort() + "/proxyCallback";
        try {
            // With isProxy on and the callback URL set, the server calls back during validation
            // with a proxy granting ticket, which ends up in the session's assertion as PGT-...
            PropMngr.getInst().getProps().setProperty("enpass.client.isProxy", "true");
            PropMngr.getInst().getProps().setProperty("enpass.client.proxyCallbackUrl", callbackUrl);
            String ticket = signIn("http://localhost/app/page.jsp?a=1", "bob", "name=Bob");
            assertSignedIn("/app/page.jsp?a=1&epTicket=" + ticket, "bob", "Bob");
            Assertion assertion = (Assertion) session.getAttribute(EnpassClient.CONST_ASSERTION);
            assertTrue(assertion.getTicketGrantingTicket(), assertion.getTicketGrantingTicket().startsWith("PGT-"));

            // A later page without a ticket redirects to login with assertion=id@proxy granting
            // ticket.
            assertFalse(client(EnpassClientTest.request("GET", "/app/next.jsp", session)).doLogin());
            assertEquals(serverUrl + "login?assertion=bob@" + assertion.getTicketGrantingTicket() + "&service=http%3A%2F%2Flocalhost%2Fapp%2Fnext.jsp",
                    response.getRedirectedUrl());

            // The assertion asks the server for a proxy ticket for the backend service. A
            // validator built on the shared client, given the callback URL in a list, then
            // validates that ticket for the same service as bob.
            String proxyTicket = assertion.getProxyTicketFor("http://backend/api");
            Assertion proxied = new Ep20TicketValidator(HttpClient3Factory.getInst(), Arrays.asList(new String[] {callbackUrl}), false)
                    .validate(proxyTicket, "http://backend/api");
            assertEquals("bob", proxied.getId());
        } finally {
            callback.stop(0);
        }
    }

    @Test
    public void postBeforeLoginIsReplayedAfterIt() throws IOException {
        MockHttpServletRequest post = EnpassClientTest.request("POST", "/app/save.jsp", session);
        post.addParameter("memo", "a \"quoted\" <memo>");
        assertFalse(client(post).doLogin());
        String ticket = signIn("http://localhost/app/save.jsp", "alice", "");
        // On returning with the ticket, doLogin returns false and writes an HTML form that posts
        // the saved memo to save.jsp, with quotes and angle brackets escaped.
        assertFalse(client(EnpassClientTest.request("GET", "/app/save.jsp?epTicket=" + ticket, session)).doLogin());
        String html = response.getContentAsString();
        assertTrue(html, html.indexOf("<form name=f method=post action=\"http://localhost/app/save.jsp\" >") > 0);
        assertTrue(html, html.indexOf("name=\"memo\" value=\"a &quot;quoted&quot; &lt;memo&gt;\"") > 0);

        post = EnpassClientTest.request("POST", "/app/save.jsp", session);
        // The replayed POST carries the self redirect marker, so it passes and the session holds
        // alice.
        post.addParameter("_enpass_self_redirect_", "YES");
        assertTrue(client(post).doLogin());
        assertEquals("alice", session.getAttribute(EnpassClient.CONST_ID));
    }

    private MockHttpServletRequest idpRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/idp/login.jsp");
        request.setSession(session);
        return request;
    }

    private Map userInfo(String id) {
        Map info = new HashMap();
        // _enpass_id_ carries the user id; passing null leaves it out, which produces error 901.
        if (id != null) {
            info.put("_enpass_id_", id);
        }
        info.put("name", "Dana");
        return info;
    }

    private void assertRegisterError(IdPRegister register, MockHttpServletRequest request, Map info, String code) {
        try {
            register.registInfo(request, new MockHttpServletResponse(), info);
            // fail throws AssertionError, which is not an Exception, so the catch below does not
            // swallow it. The error code is the exception message.
            fail(code);
        } catch (Exception e) {
            assertEquals(code, e.getMessage());
        }
    }

    @Test
    public void idpRegistration() throws Exception {
        response = new MockHttpServletResponse();
        // Registration signs the user into the local session and redirects to the server's login
        // with a TGT- ticket and this request's URL as service.
        IdPRegister.getInst().registInfo(idpRequest(), response, userInfo("dana"));
        assertEquals("dana", session.getAttribute(EnpassClient.CONST_ID));
        String login = response.getRedirectedUrl();
        assertTrue(login, login.startsWith(serverUrl + "login?tgtId=TGT-"));
        assertTrue(login, login.endsWith("&service=http%3A%2F%2Flocalhost%2Fidp%2Flogin.jsp"));
        // A fresh session shows that the sign-in comes from the ticket. Following the login
        // redirect yields the URL back with its ticket, and the path from /idp/ on validates as
        // dana.
        session = new MockHttpSession();
        String back = location(login, null);
        assertSignedIn(back.substring(back.indexOf("/idp/")), "dana", "Dana");

        response = new MockHttpServletResponse();
        IdPRegister.getInst().changeInfo(idpRequest(), response, userInfo("erin"));
        assertTrue(response.getRedirectedUrl(), response.getRedirectedUrl().startsWith(serverUrl + "changeUser?tgtId=TGT-"));

        assertRegisterError(IdPRegister.getInst(), idpRequest(), userInfo(null), "901");
        // Other error codes: 001 for a request on another host name, 980 once s2s points at port 1
        // where nothing answers, and 900 once the IdP key is removed.
        MockHttpServletRequest elsewhere = idpRequest();
        elsewhere.setServerName("other.example");
        assertRegisterError(IdPRegister.getInst(), elsewhere, userInfo("dana"), "001");
        PropMngr.getInst().getProps().setProperty("enpass.server.url.s2s", "http://localhost:1/");
        assertRegisterError(IdPRegister.getInst(), idpRequest(), userInfo("dana"), "980");
        PropMngr.getInst().getProps().remove("enpass.client.IdP.key");
        assertRegisterError(new IdPRegister(), idpRequest(), userInfo("dana"), "900");
    }

    @Test
    public void domainCookieCarriesTheTicket() throws Exception {
        // With domainCookie on, registration sets the ticket cookie and sends no redirect.
        PropMngr.getInst().getProps().setProperty("enpass.client.IdP.domainCookie", "true");
        MockHttpServletResponse idpResponse = new MockHttpServletResponse();
        IdPRegister.getInst().registInfo(idpRequest(), idpResponse, userInfo("dana"));
        assertNull(idpResponse.getRedirectedUrl());

        // A new session that carries that cookie signs in as dana with no redirect.
        session = new MockHttpSession();
        MockHttpServletRequest request = EnpassClientTest.request("GET", "/app/page.jsp", session);
        request.setCookies(idpResponse.getCookie(EnpassClient.COOKIE_TICKET));
        assertTrue(client(request).doLogin());
        assertEquals("dana", session.getAttribute(EnpassClient.CONST_ID));

        // An unknown ticket in the cookie fails with RETURN_TICKET_ERROR, and the cookie is sent
        // back with max age 0, which tells the browser to delete it.
        request = EnpassClientTest.request("GET", "/app/page.jsp", new MockHttpSession());
        request.setCookies(new javax.servlet.http.Cookie(EnpassClient.COOKIE_TICKET, "TGT-gone"));
        EnpassClient client = client(request);
        assertFalse(client.doLogin());
        assertEquals(EnpassClient.RETURN_TICKET_ERROR, client.getReturnCode());
        assertEquals(0, response.getCookie(EnpassClient.COOKIE_TICKET).getMaxAge());
    }

    @Test
    public void healthCheck() throws Exception {
        Properties props = PropMngr.getInst().getProps();
        // The comma-separated lists put the live server between two URLs on port 1. run picks the
        // live one, leaves _enpass_gone_ unset, and repeated getUrlS2S calls keep returning it.
        String servers = "http://localhost:1/," + serverUrl + ",http://localhost:1/";
        props.setProperty("enpass.server.url.c2s", servers);
        props.setProperty("enpass.server.url.s2s", servers);
        MockServletContext context = new MockServletContext();
        HealthyChecker checker = new HealthyChecker(context);
        checker.run();
        assertNull(context.getAttribute("_enpass_gone_"));
        assertEquals(serverUrl, checker.getUrlC2S());
        assertEquals(serverUrl, checker.getUrlS2S());
        assertEquals("the dead servers are skipped in turn", serverUrl, checker.getUrlS2S());

        // With no server answering, run sets _enpass_gone_ to true and getUrlS2S gives NONE.
        props.setProperty("enpass.server.url.c2s", "http://localhost:1/");
        props.setProperty("enpass.server.url.s2s", "http://localhost:1/");
        checker = new HealthyChecker(context);
        checker.run();
        assertEquals("true", context.getAttribute("_enpass_gone_"));
        assertEquals("NONE", checker.getUrlS2S());

        // Two s2s URLs against one c2s URL make the constructor throw EpException; the empty catch
        // is the expected path.
        props.setProperty("enpass.server.url.s2s", serverUrl + ",http://localhost:1/");
        try {
            new HealthyChecker(context);
            fail("one c2s URL for two s2s URLs");
        } catch (EpException e) {
        }
    }
}
