package com.nortedor.enpass.client.validation;

import com.nortedor.enpass.client.util.CommonUtils;
import com.nortedor.enpass.client.util.HttpClient3Factory;
import com.nortedor.enpass.client.util.PropMngr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class to encapsulate common functionality for validating tickets against a URL of the enPass server.
 */
public abstract class AbstractUrlBasedTicketValidator implements TicketValidator {

    /** The HttpClient used to make the request. */
    private final HttpClient httpClient;
    protected final Log log = LogFactory.getLog(getClass());
	
	private String appId;
	private List metaDataNames;
	
	ServletContext servletContext;

    /**
     * Constructs the URL to use to validate the ticket.
     *
     * @param ticketId
     * @param service
     * @return The URL to use to validate the ticket.
     */
    protected abstract String constructURL(String ticketId, String service);

    /**
     * Parses the response from the server into an Assertion.
     *
     * @param response
     * @return the generated Assertion
     * @throws ValidationException if there is a problem constructing the Assertion
     */
    protected abstract Assertion parseResponse(final String response) throws ValidationException;

    
    /**
     * Retrieves the response of the given URL.
     *
     * @param url the URL to retrieve
     * @return the response to be converted into an Assertion.
     * @throws ValidationException if there is a problem making the connection.
     */
    private String getResponseFromURL(String url) throws ValidationException {
		// Requests always go through the shared HttpClient3Factory client; the httpClient field
		// passed to the constructor is not used for the call.
		return getResponseFromURLUsingHttpClient(url);
	}
    
    /**
     * Retrieves the response of the given URL using a URLConnection.
     *
     * @param url the URL to retrieve
     * @return the response to be converted into an Assertion.
     * @throws ValidationException if there is a problem making the connection.
     */
    private String getResponseFromURLUsingURLConnection(final String url) throws ValidationException {	
    	URL oUrl = null;
    	URLConnection conn = null;
    	
    	InputStream is = null;
    	InputStreamReader isr = null;
    	BufferedReader br = null;
    	try {
    		oUrl = new URL(url);
    		conn = oUrl.openConnection();
    		conn.connect();
    		
    		is = conn.getInputStream();
    		// The body is decoded as UTF-8 whatever charset the server declares.
    		isr = new InputStreamReader(is, "UTF-8");
    		br = new BufferedReader(isr);
    		StringBuffer sb = new StringBuffer();
            String buf = null;
    		// readLine strips line terminators, so a multi-line body comes back joined into one
    		// line.
    		while ((buf = br.readLine()) != null) {
    			sb.append(buf);
    		}
            return sb.toString();
	    } catch(MalformedURLException me) {
	        throw new ValidationException(ValidationException.INVALID_URL, new StringBuffer("enPass Server URL is invalid. ").append(url).toString(), me);
	    }catch (IOException ie) {
	    	throw new ValidationException(ValidationException.IO_ERROR, "Unable to retrieve response from enPass Server.", ie);
		}
    }
    
    private String getResponseFromURLUsingHttpClient(final String url) throws ValidationException {	
    	log.debug(new StringBuffer("Call ").append(url).toString());
    	GetMethod method = new GetMethod(url);
    	// Sets the charset used for the request line and headers, not for decoding the response
    	// body.
    	method.getParams().setParameter(HttpMethodParams.HTTP_ELEMENT_CHARSET, "8859_1");   
    	try {
    		HttpClient3Factory.getInst().executeMethod(method);
            return method.getResponseBodyAsString();
	    } catch (Exception e) {
	    	// The failure is logged here as well as wrapped, so the cause shows up in logs even if
	    	// a caller swallows the ValidationException.
	    	log.error(e, e);
	        throw new ValidationException(ValidationException.IO_ERROR, "Unable to retrieve response from enPass Server.", e);
	    } finally {
	        // Returns the pooled connection even when execution or body reading throws, so later
	        // validations do not wait on a leaked connection.
	        method.releaseConnection();
	    }
    }
    
    protected AbstractUrlBasedTicketValidator(final HttpClient httpClient) {
        // Fails at construction rather than on the first validation.
        CommonUtils.assertNotNull(httpClient, "httpClient cannot be null.");
        this.httpClient = httpClient;
    }
    
    protected final String getEpServerUrl() {
        // The returned value is used as a prefix with the endpoint name appended directly, so it
        // must end with a path separator; if the property is unset, callers turn null into the
        // text "null".
        return PropMngr.getInst().getProp("enpass.server.url.s2s");
    }

    public final Assertion validate(final String ticketId, final String service)
        throws ValidationException {
        // Validation runs in three fixed steps: build the URL, fetch the body, parse it. Any step
        // may throw ValidationException.
        final String url = constructURL(ticketId, service);

        String response = getResponseFromURL(url);
        // The full server response, which may contain user attributes, is written at debug level.
        log.debug(new StringBuffer("Server response=[").append(response).append("]").toString());
        return parseResponse(response);
    }

    /**
     * Null stays null; callers appending it to a StringBuffer get the text "null". Example: "a
     * b&c" encodes to "a+b%26c".
     */
    protected final String getEncodedService(final String service) {
        // this implementation URL encodes the value as UTF-8.
        if (service == null) {
            return null;
        }
        try {
            return URLEncoder.encode(service, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }
    
    public List getMetaDataNames() {
		return metaDataNames;
	}

	public void setMetaDataNames(String value) {
		// A null value gives an empty list. Empty tokens are dropped and names are not trimmed, so
		// "a,,b" gives [a, b] and "a, b" gives [a, " b"]. Duplicates are kept.
		StringTokenizer stnz = new StringTokenizer(value == null ? "" : value, ",");
		List list = new ArrayList();
		int tokenCnt = stnz.countTokens();
		for (int i = 0; i < tokenCnt; i ++) {
			list.add(stnz.nextToken());
		}
		
		metaDataNames = list;
	}
	
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setServletContext(ServletContext value) {
		this.servletContext = value;
	}
}
