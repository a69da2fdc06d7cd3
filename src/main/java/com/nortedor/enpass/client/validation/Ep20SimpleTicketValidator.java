/*
 * Validates a ticket by building a simpleValidate URL from the server base URL, the ticket, an
 * optional app id and the service, then reading the XML reply. An authenticationFailure element
 * becomes a ValidationException. Otherwise the user element becomes the assertion id, and each
 * configured metadata name is read as an attribute.
 */
package com.nortedor.enpass.client.validation;

import com.nortedor.enpass.client.util.CommonUtils;
import com.nortedor.enpass.client.util.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.httpclient.HttpClient;

/**
 * enPass 2.0 Simple TicketValidator. Validates tickets on the simpleValidate URI
 * of the enPass 2.0 Server
 */
public class Ep20SimpleTicketValidator extends AbstractUrlBasedTicketValidator {


    public Ep20SimpleTicketValidator(final HttpClient httpClient, String metaDataNames, String appId, ServletContext servletContext) { 
    	super(httpClient);
    	setMetaDataNames(metaDataNames);
    	setAppId(appId);
    	setServletContext(servletContext);
    }


    protected String constructURL(final String ticketId, final String service) {
        // epAppId is appended only for a non-empty app id, and it is not URL-encoded, while the
        // ticket and service are. Example: ticket T, app id A, service s gives base +
        // simpleValidate?epTicket=T&epAppId=A&service=s.
        return new StringBuffer(String.valueOf(getEpServerUrl())).append(getValidationUrlName())
        		.append("?epTicket=").append(getEncodedService(ticketId)).append(((getAppId() != null && getAppId().length() > 0) ? new StringBuffer("&epAppId=").append(getAppId()).toString() : "")).append("&service=").append(getEncodedService(service)).toString();
    }


    protected Assertion parseResponse(String response)
        throws ValidationException {
        String error = XmlUtils.getTextForElement(response, "authenticationFailure");

        if (CommonUtils.isNotBlank(error)) {
        	if (log.isInfoEnabled()) {
        		log.info(new StringBuffer("Validation of ticket failed: ").append(error).toString());
        	}
            throw new ValidationException(ValidationException.TICKET_ERROR, error);
        }

        String id = XmlUtils.getTextForElement(response, "user");
        Map attributes = parseAssertionAttributes(response);
        
        // An empty or missing user element fails validation even when no failure element was
        // present.
        if (CommonUtils.isEmpty(id)) {
            throw new ValidationException(ValidationException.TICKET_ERROR, "No userId found in responseXML.");
        }

        return new AssertionImpl(id, attributes, null, null);
    }
    
    protected String getValidationUrlName() {
        return "simpleValidate";
    }

    protected Map parseAssertionAttributes(String response) {
        Map attributes = new HashMap();

		String metaDataName = null;
		// Never null here: the constructor always calls setMetaDataNames, which yields an empty
		// list for null input. Each name doubles as the XML element name looked up.
		Iterator it = getMetaDataNames().iterator();
		while (it.hasNext()) {
			metaDataName = (String) it.next();
			attributes.put(metaDataName, XmlUtils.getTextForElement(response, metaDataName));
		}    	

        return attributes;
    }  
}
