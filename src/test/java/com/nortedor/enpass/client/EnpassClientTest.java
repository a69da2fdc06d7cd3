/*
 * Checks EnpassClient without any server. It covers the login redirect, the rules that let a
 * request pass with a given code and message, the logout and invalid markers that empty the
 * session, the service URL built from scheme, port and headers, and the logout URL. All tests
 * share the singleton PropMngr properties, and ServerJobsTest reuses the request helper.
 */
package com.nortedor.enpass.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortedor.enpass.client.util.PropMngr;
import com.nortedor.enpass.client.validation.AssertionImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class EnpassClientTest {
    private MockHttpSession session;
    private MockHttpServletResponse response;

    @Before
    public void setUp() {
        // PropMngr is a single instance for the JVM, so its live properties are cleared to keep
        // settings from an earlier test, such as oneTimeAuth, out of this one.
        Properties props = PropMngr.getInst().getProps();
        props.clear();
        props.setProperty("enpass.server.url.c2s", "http://sso.example/c2s/");
        props.setProperty("enpass.server.url.s2s", "http://sso.example/s2s/");
        props.setProperty("enpass.client.mask.file", "/test-mask.properties");
        session = new MockHttpSession();
    }

    /** A request of this session; the query string is parsed into parameters as a container does. */
    static MockHttpServletRequest request(String method, String uri, MockHttpSession session) {
        // Splits at the first '?'. For example, /app/page.jsp?x=1&y=2 gives the path /app/page.jsp
        // and the parameters x=1 and y=2. Values are kept as written, with no URL decoding, and a
        // pair without '=' makes substring throw.
        int pos = uri.indexOf('?');
        MockHttpServletRequest request = new MockHttpServletRequest(method, pos < 0 ? uri : uri.substring(0, pos));
        if (pos >= 0) {
            request.setQueryString(uri.substring(pos + 1));
            String[] pairs = uri.substring(pos + 1).split("&");
            for (int i = 0; i < pairs.length; i++) {
                request.addParameter(pairs[i].substring(0, pairs[i].indexOf('=')), pairs[i].substring(pairs[i].indexOf('=') + 1));
            }
        }
        request.setSession(session);
        return request;
    }

    private EnpassClient client(MockHttpServletRequest request) {
        response = new MockHttpServletResponse();
        return new EnpassClient(request, response);
    }

    /**
     * Puts a signed-in user straight into the session. Its assertion has no proxy retriever and
     * the proxy granting ticket PGT-1, which the login redirect shows as assertion=bob@PGT-1.
     */
    private void signIn(String id) {
        Map attributes = new HashMap();
        attributes.put("name", "Bob");
        session.setAttribute(EnpassClient.CONST_ID, id);
        session.setAttribute(EnpassClient.CONST_ATTR, attributes);
        session.setAttribute(EnpassClient.CONST_ASSERTION, new AssertionImpl(id, attributes, null, "PGT-1"));
    }

    @Test
    public void redirectsToLoginWithoutTicket() {
        PropMngr.getInst().getProps().setProperty("enpass.client.appId", "app1");
        EnpassClient client = client(request("GET", "/app/page.jsp?x=1&y=2", session));
        // With no ticket and no user, doLogin returns false and redirects. The service is the
        // whole request URL on the mock host localhost, with port 80 dropped, URL-encoded after
        // epAppId.
        assertFalse(client.doLogin());
        assertEquals("http://sso.example/c2s/login?epAppId=app1&service=http%3A%2F%2Flocalhost%2Fapp%2Fpage.jsp%3Fx%3D1%26y%3D2",
                response.getRedirectedUrl());

        signIn("bob");
        // With loginFormClient on and a signed-in session, the redirect adds gateway=client and
        // the id@ticket assertion, and the URL passed to doLogin replaces the request URL as
        // service.
        PropMngr.getInst().getProps().setProperty("enpass.client.loginFormClient", "true");
        client = client(request("GET", "/app/page.jsp", session));
        assertFalse(client.doLogin("http://app.example/home"));
        assertEquals("http://sso.example/c2s/login?gateway=client&assertion=bob@PGT-1&epAppId=app1&service=http%3A%2F%2Fapp.example%2Fhome",
                response.getRedirectedUrl());
        assertEquals("bob", client.getSsoId());
        assertEquals("Bob", client.getValue("name"));
    }

    private void assertPass(MockHttpServletRequest request, int code, String message) {
        EnpassClient client = client(request);
        assertTrue(message, client.doLogin());
        assertEquals(code, client.getReturnCode());
        assertEquals(message, client.getReturnMessage());
        assertNull(response.getRedirectedUrl());
    }

    @Test
    public void bypassRules() {
        Properties props = PropMngr.getInst().getProps();
        MockHttpServletRequest request = request("GET", "/app/page.jsp", session);
        // An id set as a request attribute counts as signed in and gives RETURN_OK.
        request.setAttribute(EnpassClient.CONST_ID, "carol");
        assertPass(request, EnpassClient.RETURN_OK, "No Error!");
        assertPass(request("GET", "/app/style.css", session), EnpassClient.RETURN_PASS, "SSO Passed!:Mask");
        // Properties set here stay set for every later case in this test, so the order of the
        // cases matters.
        props.setProperty("client.app.exist.contextPath", "true");
        assertPass(request("GET", "/app/public/a.jsp", session), EnpassClient.RETURN_PASS, "SSO Passed!:Mask");
        assertPass(request("POST", "/app/api/receive.jsp", session), EnpassClient.RETURN_PASS, "SSO Passed!:POST & masked");

        props.setProperty("client.app.authKey", "backoffice");
        props.setProperty("client.app.authVal", "yes");
        assertPass(request("GET", "/app/page.jsp?backoffice=yes", session), EnpassClient.RETURN_PASS, "SSO Passed!:Auth Key");

        props.setProperty("client.app.IdP.role", "true");
        // With IdP.role on, the IdP check flag in the session lets the request pass.
        session.setAttribute(EnpassClient.CONST_IDP_CHECK, "true");
        assertPass(request("GET", "/app/page.jsp", session), EnpassClient.RETURN_PASS, "SSO Passed!:Idp Role");

        signIn("bob");
        assertPass(request("POST", "/app/save.jsp", session), EnpassClient.RETURN_PASS, "SSO Passed!:POST & logged in");
        // The self redirect marker lets the request pass, and the assertion message states that a
        // signed-in user also removes the IdP check flag.
        assertPass(request("GET", "/app/page.jsp?_enpass_self_redirect_=YES", session), EnpassClient.RETURN_PASS, "SSO Passed!:Self Redirect");
        assertEquals("a signed-in user clears the IdP check", null, session.getAttribute(EnpassClient.CONST_IDP_CHECK));
        // With a signed-in user, oneTimeAuth gives RETURN_ONTIME instead of a pass.
        props.setProperty("enpass.client.oneTimeAuth", "true");
        assertPass(request("GET", "/app/page.jsp", session), EnpassClient.RETURN_ONTIME, "Onetime auth!");

        props.setProperty("client.app.portal.only", "true");
        // oneTimeAuth is removed so that portal.only decides the last case.
        props.remove("enpass.client.oneTimeAuth");
        assertPass(request("GET", "/app/page.jsp", session), EnpassClient.RETURN_PASS, "SSO Passed!:Portal Call");
    }

    @Test
    public void logoutAndInvalidMarkersClearTheSession() throws Exception {
        PropMngr.getInst().getProps().setProperty("client.app.IdP.role", "true");
        // A ticket starting with LOG- logs the user out: doLogin returns true and the id,
        // attributes and assertion leave the session. Because IdP.role is on, the IdP check flag
        // is set to true.
        signIn("bob");
        EnpassClient client = client(request("GET", "/app/page.jsp?epTicket=LOG-1", session));
        assertTrue(client.doLogin());
        assertNull(client.getSsoId());
        assertNull(client.getValue("name"));
        assertNull(session.getAttribute(EnpassClient.CONST_ASSERTION));
        assertEquals("true", session.getAttribute(EnpassClient.CONST_IDP_CHECK));

        signIn("bob");
        assertTrue(client(request("GET", "/app/page.jsp?epTicket=INV-1", session)).doLogin());
        assertNull(session.getAttribute(EnpassClient.CONST_ID));

        // Form parameters kept in the session are replayed on logout: doLogin returns false, the
        // kept map is removed, and the HTML posts memo=hello to the full URL of save.jsp.
        signIn("bob");
        Map kept = new HashMap();
        kept.put("memo", new String[] {"hello"});
        session.setAttribute("_enpass_keep_form_params_", kept);
        assertFalse(client(request("GET", "/app/save.jsp?epTicket=LOG-2", session)).doLogin());
        assertNull(session.getAttribute(EnpassClient.CONST_ID));
        assertNull(session.getAttribute("_enpass_keep_form_params_"));
        String html = response.getContentAsString();
        assertTrue(html, html.indexOf("action=\"http://localhost/app/save.jsp\"") > 0 && html.indexOf("name=\"memo\" value=\"hello\"") > 0);
    }

    @Test
    public void constructServiceUrl() {
        MockHttpServletRequest request = request("GET", "/app/page.jsp?a=1&epTicket=ST-1", session);
        // A REQ_PROTOCOL header of HTTPS makes the scheme https. The epTicket parameter is dropped
        // while a=1 is kept.
        request.addHeader("REQ_PROTOCOL", "HTTPS");
        assertEquals("https://localhost/app/page.jsp?a=1", EnpassClient.constructServiceUrl(request, null, null));

        request = request("GET", "/app/page.jsp?epTicket=ST-1", session);
        // A secure request on port 443 leaves the default port out of the URL.
        request.setServerPort(443);
        request.setSecure(true);
        assertEquals("https://localhost/app/page.jsp", EnpassClient.constructServiceUrl(request, null, null));

        // Naming X-Forwarded-Proto as the protocol header makes that header set the scheme.
        PropMngr.getInst().getProps().setProperty("enpass.request.header.protocol", "X-Forwarded-Proto");
        request = request("GET", "/app/page.jsp?a=1", session);
        request.setServerPort(80);
        request.setScheme("https");
        request.addHeader("X-Forwarded-Proto", "https");
        assertEquals("https://localhost/app/page.jsp?a=1", EnpassClient.constructServiceUrl(request, null, null));

        request = request("GET", "/app/page.jsp?epTicket=ST-1", session);
        // The header property still names X-Forwarded-Proto, which this request lacks, so
        // REQ_PROTOCOL does not make it https. The non-default port 8080 stays in the URL.
        request.setServerPort(8080);
        request.addHeader("REQ_PROTOCOL", "https");
        assertEquals("http://localhost:8080/app/page.jsp", EnpassClient.constructServiceUrl(request, null, null));
        assertEquals("http://app.example/home", EnpassClient.constructServiceUrl(request, null, "http://app.example/home"));
    }

    @Test
    public void logoutUrl() {
        // The service is URL-encoded after logout?service=, so its & and = stay inside that one
        // parameter.
        assertEquals("http://sso.example/c2s/logout?service=http%3A%2F%2Fapp.example%2F%3Fa%3D1%26b%3D2",
                client(request("GET", "/app/page.jsp", session)).getLogoutUrl("http://app.example/?a=1&b=2"));
    }
}
