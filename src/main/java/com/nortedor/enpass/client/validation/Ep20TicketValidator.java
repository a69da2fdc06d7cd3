package com.nortedor.enpass.client.validation;

import com.nortedor.enpass.client.proxy.PgtStorage;
import com.nortedor.enpass.client.proxy.ProxyRetriever;
import com.nortedor.enpass.client.util.CommonUtils;
import com.nortedor.enpass.client.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.httpclient.HttpClient;

/**
 * Default implementation of a TicketValidator which encapsulates the common functionaltiy associated
 * with ticket validation.
 * <p>
 * Unless any proxy is accepted, a list of acceptable proxy chains must be supplied to the constructor.
 * Each proxy chain in the list is a
 * whitespace-separated (" ") list of URLs.  A valid ticket is only returned if ticket's proxy chain matches one of the
 * configured proxy chains.
 */
public class Ep20TicketValidator extends Ep20SimpleTicketValidator {
    private final String proxyCallbackUrl;
    private final PgtStorage pgtStorage;
    private final ProxyRetriever proxyRetriever;
    private final List proxyChains;
    private final boolean acceptAnyProxy;

    public Ep20TicketValidator(final HttpClient httpClient,
            List allowedProxyChains, boolean acceptAnyProxy) {
        // No callback URL, so no PGT storage or retriever is needed; no metadata names and no
        // appId are set.
        this(httpClient, null, allowedProxyChains, acceptAnyProxy, null, null, null, null, null);
    }
    
    /**
     * Constructor to take variables for all possible settings.
     *
     * @param httpClient the HttpClient used to make the request
     * @param proxyCallbackUrl callback url for PGT retrieval
     * @param allowedProxyChains a set of spaces delimited proxy chains that services should allow
     * @param acceptAnyProxy if we allow any proxy service to authenticate the service
     * @param pgtStorage place to store PGTIous. cannot be null if proxyCallbackUrl is not null
     * @param proxyRetriever object that actually calls service to retrieve PT. cannot be null if proxyCallbackUrl is not null
     * @param metaDataNames comma separated names of the attributes to read from the response
     * @param appId application id sent to the server
     * @param servletContext the servlet context
     */
    public Ep20TicketValidator(final HttpClient httpClient, final String proxyCallbackUrl, 
			final List allowedProxyChains, final boolean acceptAnyProxy, 
			final PgtStorage pgtStorage, final ProxyRetriever proxyRetriever, 
        String metaDataNames, String appId, ServletContext servletContext) {
    	super(httpClient, metaDataNames, appId, servletContext);
        if (proxyCallbackUrl != null) {
            CommonUtils.assertNotNull(pgtStorage, "proxyGrantingTicketStorage cannot be null");
            CommonUtils.assertNotNull(proxyRetriever, "proxyRetriever cannot be null.");
        }
	
	this.proxyCallbackUrl = proxyCallbackUrl;
        this.pgtStorage = pgtStorage;
        this.proxyRetriever = proxyRetriever;
        CommonUtils.assertTrue(allowedProxyChains != null || acceptAnyProxy, "proxyChains cannot be null or acceptAnyProxy must be true.");
        // The second check subsumes the first: without acceptAnyProxy at least one chain is
        // required.
        CommonUtils.assertTrue((allowedProxyChains != null && !allowedProxyChains
            .isEmpty()) || acceptAnyProxy, "proxyChains cannot be empty or acceptAnyProxy must be true.");

        final List chains = allowedProxyChains == null ? new ArrayList() : allowedProxyChains;
        final List tempProxyChains = new ArrayList(chains.size() * 2);
        final Iterator iter = chains.iterator();
        while (iter.hasNext()) {
            // Splits on single spaces, so "a  b" yields an empty middle entry, and that empty
            // entry must then match exactly.
            tempProxyChains.add(((String) iter.next()).split(" "));
        }
        
        this.proxyChains = tempProxyChains;
        this.acceptAnyProxy = acceptAnyProxy;
       
    }

    protected String constructURL(final String ticketId, final String service) {
        // Same layout as the simple form, with pgtUrl inserted before service only when a callback
        // URL is configured.
        return new StringBuffer(String.valueOf(getEpServerUrl())).append(getValidationUrlName()).append("?epTicket=").append(getEncodedService(ticketId)).append(((getAppId() != null && getAppId().length() > 0) ? new StringBuffer("&epAppId=").append(getAppId()).toString(): "")).append((proxyCallbackUrl != null ? new StringBuffer("&pgtUrl=").append(getEncodedService(proxyCallbackUrl)).toString() : "")).append("&service=").append(getEncodedService(service)).toString();
    }

    protected Assertion parseResponse(final String response)
        throws ValidationException {
        final String error = XmlUtils.getTextForElement(response, "authenticationFailure");

        if (CommonUtils.isNotBlank(error)) {
        	log.debug(new StringBuffer("Validation of ticket failed: ").append(error).toString());
            throw new ValidationException(ValidationException.TICKET_ERROR, error); 
        }

        final String userId = XmlUtils.getTextForElement(response, "user");
        final String pgtIou = XmlUtils.getTextForElement(response, "proxyGrantingTicket");
        
        if (CommonUtils.isEmpty(userId)) {
            throw new ValidationException(ValidationException.TICKET_ERROR, "No principal found."); 
        }

        return getValidAssertionInternal(response, userId, pgtIou);
    }
    
    protected String getValidationUrlName() {
        return "serviceValidate";
    }
    
    protected Assertion getValidAssertionInternal(final String response, 
    		final String userId, final String pgtIou) throws ValidationException {
    	
    	final List proxies = XmlUtils.getTextForElements(response, "proxy");
    	final Map attributes = parseAssertionAttributes(response);
    	
    	// Only a ticket that passed through proxies is checked against the allowed chains; a
    	// direct ticket is accepted either way.
    	if (!proxies.isEmpty()) {
    		if (!this.acceptAnyProxy) {
    			final String[] proxiedPrincipals = new String[proxies.size()];
    			int i  = 0;
    			
    			final Iterator iter = proxies.iterator();
    			while (iter.hasNext()) {
    				proxiedPrincipals[i++] = (String) iter.next();
    			}
    			
    			final Iterator iter2 = this.proxyChains.iterator();
    			boolean found = false;
    			
    			while (!found) {
    				if (!iter2.hasNext()) {
    					break;
    				}
    				
    				// Order and length must match exactly: chain [a, b] does not match proxies [b,
    				// a] or [a].
    				found = Arrays.equals(proxiedPrincipals, (String[]) iter2.next());
    			}
    			
    			if (!found) {
    				throw new InvalidProxyChainValidationException();
    			}
    			
    		}
    	}
    	
    	return getAssertionBasedOnPgtIou(pgtIou, userId, attributes);
    }
    
    protected final Assertion getAssertionBasedOnPgtIou(final String pgtIou, final String userId, final Map attributes) {
        if (CommonUtils.isNotBlank(pgtIou)) {
            // The granting ticket is null when there is no storage or nothing is stored under this
            // IOU.
            return new AssertionImpl(userId, attributes, this.proxyRetriever, this.pgtStorage == null ? null : this.pgtStorage.retrieve(pgtIou));
        }
        
        return new AssertionImpl(userId, attributes, null, null);
    }
}
