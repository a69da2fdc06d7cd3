/*
 * Gets a proxy ticket by sending a GET to the proxy endpoint under enpass.server.url.s2s, with the
 * proxy granting ticket as pgt and the target service as targetService, both URL-encoded. The
 * request goes through the shared HttpClient3Factory client, and the result is the first
 * proxyTicket element of the XML reply. Any failure is logged and yields null, so a caller cannot
 * tell a refused ticket from an unreachable server.
 */
package com.nortedor.enpass.client.proxy;

import com.nortedor.enpass.client.util.HttpClient3Factory;
import com.nortedor.enpass.client.util.PropMngr;
import com.nortedor.enpass.client.util.XmlUtils;

import java.net.URLEncoder;

import javax.servlet.ServletContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves proxy tickets from the proxy URI of the enPass 2.0 server.
 */
public class Enpass20ProxyRetriever implements ProxyRetriever {
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Like the ticket validators, requests go through the shared HttpClient3Factory client.
     */
    public Enpass20ProxyRetriever(HttpClient httpClient, ServletContext servletContext) {
    }

    public String getProxyTicketIdFor(String proxyGrantingTicketId, String targetService) {
        GetMethod method = null;
        try {
            String url = new StringBuffer(String.valueOf(PropMngr.getInst().getProp("enpass.server.url.s2s"))).append("proxy?pgt=")
                    .append(URLEncoder.encode(proxyGrantingTicketId, "UTF-8")).append("&targetService=").append(URLEncoder.encode(targetService, "UTF-8")).toString();
            log.debug(new StringBuffer("Call ").append(url).toString());
            method = new GetMethod(url);
            HttpClient3Factory.getInst().executeMethod(method);
            String response = method.getResponseBodyAsString();
            log.debug(new StringBuffer("Server response=[").append(response).append("]").toString());
            return XmlUtils.getTextForElement(response, "proxyTicket");
        } catch (Exception e) {
            log.error(e, e);
            return null;
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
        }
    }
}
