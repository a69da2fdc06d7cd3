/*
 * Checks the two logout servlets against one shared mock session. The first must drop the three
 * sign-in attributes and keep the others, and the second must invalidate the whole session.
 */
package com.nortedor.enpass.client.auxil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class LogoutServletTest {
    @Test
    public void logoutServletsClearTheSignIn() throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("_enpass_id_", "bob");
        session.setAttribute("_enpass_attr_", "attributes");
        session.setAttribute("_enpass_assertion_", "assertion");
        // This is an unrelated attribute, so the test can show that the first servlet removes only
        // the sign-in keys.
        session.setAttribute("cart", "3 items");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/logout");
        request.setSession(session);
        new EnpassLogoutServlet().service(request, new MockHttpServletResponse());
        assertNull(session.getAttribute("_enpass_id_"));
        assertNull(session.getAttribute("_enpass_attr_"));
        assertNull(session.getAttribute("_enpass_assertion_"));
        assertEquals("3 items", session.getAttribute("cart"));

        // This runs on the same request and session, so the session is still valid here and its
        // invalidation can be checked.
        new EnpassLogoutSIServlet().service(request, new MockHttpServletResponse());
        assertTrue(session.isInvalid());
    }
}
