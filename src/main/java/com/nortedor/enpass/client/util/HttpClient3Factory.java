package com.nortedor.enpass.client.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * The one HttpClient that every request to the enPass server goes through.
 */
public final class HttpClient3Factory {
    /**
     * The multithreaded connection manager lets this one client serve concurrent requests. Each
     * method must release its connection afterwards.
     */
    private static final HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

    private HttpClient3Factory() {
    }

    public static HttpClient getInst() {
        return httpClient;
    }
}
