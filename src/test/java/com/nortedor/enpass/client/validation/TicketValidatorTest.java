/*
 * Tests ticket-validator parsing and URL building without a live server. parseResponse gets fixed
 * XML, and the PGT storage and proxy-ticket retriever are filled by hand. A closed local port
 * supplies the transport error. The resulting Assertion holds the user id, the requested
 * attributes and, for Ep20TicketValidator, the proxy granting ticket found through the PGTIOU.
 */
package com.nortedor.enpass.client.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.nortedor.enpass.client.proxy.Enpass20ProxyRetriever;
import com.nortedor.enpass.client.proxy.PgtStorageImpl;
import com.nortedor.enpass.client.proxy.ProxyRetriever;
import com.nortedor.enpass.client.util.HttpClient3Factory;
import com.nortedor.enpass.client.util.PropMngr;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TicketValidatorTest {
    /**
     * The success sample prefixes its tags with cas: and the failure samples do not, so the parser
     * must accept both forms. The proxies run b then a.
     */
    private static final String SUCCESS = "<cas:serviceResponse xmlns:cas='http://example/cas'><cas:authenticationSuccess>"
            + "<cas:user>bob</cas:user><name>Bob &amp; Co</name>"
            + "<cas:proxyGrantingTicket>PGTIOU-1</cas:proxyGrantingTicket>"
            + "<cas:proxies><cas:proxy>http://b/cb</cas:proxy><cas:proxy>http://a/cb</cas:proxy></cas:proxies>"
            + "</cas:authenticationSuccess></cas:serviceResponse>";

    /**
     * Passes only if parseResponse throws with TICKET_ERROR and exactly this message. Reaching
     * fail means nothing was thrown.
     */
    private static void assertTicketError(Ep20SimpleTicketValidator validator, String xml, String message) {
        try {
            validator.parseResponse(xml);
            fail(xml);
        } catch (ValidationException e) {
            assertEquals(ValidationException.TICKET_ERROR, e.getErrorCode());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void parsesTheServerAnswer() throws Exception {
        // Asks for name and mail. The answer has only name, so mail must come back null, and with
        // no storage the PGTIOU yields no ticket granting ticket.
        Ep20SimpleTicketValidator validator = new Ep20SimpleTicketValidator(HttpClient3Factory.getInst(), "name,mail", null, null);
        Assertion assertion = validator.parseResponse(SUCCESS);
        assertEquals("bob", assertion.getId());
        assertEquals("Bob & Co", assertion.getAttributes().get("name"));
        assertNull(assertion.getAttributes().get("mail"));
        assertNull(assertion.getTicketGrantingTicket());

        // The failure text becomes the message, and the user element after it must not turn the
        // answer into a success.
        assertTicketError(validator, "<serviceResponse><authenticationFailure code='INVALID_TICKET'>ticket ST-1 not recognized"
                + "</authenticationFailure><user>bob</user></serviceResponse>", "ticket ST-1 not recognized");
        assertTicketError(validator, "<serviceResponse><authenticationSuccess/></serviceResponse>", "No userId found in responseXML.");
        // A body that is not XML gives the same no-user error as an empty success.
        assertTicketError(validator, "Service Unavailable", "No userId found in responseXML.");
    }

    @Test
    public void checksTheProxyChain() throws Exception {
        PgtStorageImpl storage = new PgtStorageImpl();
        ProxyRetriever retriever = new ProxyRetriever() {
            public String getProxyTicketIdFor(String pgt, String service) {
                return pgt + " for " + service;
            }
        };
        // Each allowed chain is a string of space-separated URLs. The second one matches the
        // answer's proxies in order.
        Ep20TicketValidator validator = new Ep20TicketValidator(HttpClient3Factory.getInst(), "http://app/cb",
                Arrays.asList(new String[] {"http://x/cb", "http://b/cb http://a/cb"}), false, storage, retriever, "name", null, null);
        // Pairs the answer's PGTIOU with PGT-1 before parsing so that the validator can look it
        // up.
        storage.addProxyGrantingTicket("PGTIOU-1", "PGT-1");
        Assertion assertion = validator.parseResponse(SUCCESS);
        assertEquals("PGT-1", assertion.getTicketGrantingTicket());
        assertEquals("PGT-1 for http://c/", assertion.getProxyTicketFor("http://c/"));
        assertEquals("Bob & Co", assertion.getAttributes().get("name"));

        assertion = validator.parseResponse("<r><user>bob</user><name>Bob</name></r>");
        assertEquals("a direct ticket without a PGT keeps its attributes", "Bob", assertion.getAttributes().get("name"));
        assertNull(assertion.getProxyTicketFor("http://c/"));

        // The only allowed chain lists a before b, which is the reverse of the answer, so the
        // chain must be rejected.
        validator = new Ep20TicketValidator(HttpClient3Factory.getInst(), Arrays.asList(new String[] {"http://a/cb http://b/cb"}), false);
        try {
            validator.parseResponse(SUCCESS);
            fail("the chain is in another order");
        } catch (InvalidProxyChainValidationException e) {
        }
        // The true flag accepts any proxy chain, even with an empty allowed list.
        assertEquals("bob", new Ep20TicketValidator(HttpClient3Factory.getInst(), new ArrayList(), true).parseResponse(SUCCESS).getId());
        try {
            new Ep20TicketValidator(HttpClient3Factory.getInst(), new ArrayList(), false);
            fail("no chain is allowed and no proxy accepted");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void validationUrlsAndTransportErrors() {
        PropMngr.getInst().getProps().setProperty("enpass.server.url.s2s", "http://localhost:1/");
        Ep20TicketValidator validator = new Ep20TicketValidator(HttpClient3Factory.getInst(), "https://app/cb?x=1", new ArrayList(), true,
                new PgtStorageImpl(), new Enpass20ProxyRetriever(null, null), "", "app1", null);
        // The server base comes from the property set above. The pgtUrl, which has its own query,
        // and the service are percent-encoded whole.
        assertEquals("http://localhost:1/serviceValidate?epTicket=ST-1&epAppId=app1&pgtUrl=https%3A%2F%2Fapp%2Fcb%3Fx%3D1"
                + "&service=http%3A%2F%2Fapp%2Fpage%3Fa%3D1%26b%3D2", validator.constructURL("ST-1", "http://app/page?a=1&b=2"));
        try {
            // Nothing is expected to accept connections on port 1, and that failure must surface
            // as IO_ERROR and not as a ticket error.
            validator.validate("ST-1", "http://app/page");
            fail("nothing listens on port 1");
        } catch (ValidationException e) {
            assertEquals(ValidationException.IO_ERROR, e.getErrorCode());
        }
    }
}
