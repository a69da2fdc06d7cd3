/*
 * Holds a single Properties object for the whole application behind one eagerly created instance.
 * load merges a stream into it and closes the stream, logging a failure instead of throwing.
 * getProps hands out the live object, so changes made through it are seen by every later getProp.
 */
package com.nortedor.enpass.client.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the client settings (WEB-INF/enpass-client.properties) for the whole web application.
 */
public class PropMngr {
    private static final Log log = LogFactory.getLog(PropMngr.class);
    private static final PropMngr instance = new PropMngr();

    private final Properties props = new Properties();

    public static PropMngr getInst() {
        return instance;
    }

    public Properties getProps() {
        return props;
    }

    public String getProp(String key) {
        return props.getProperty(key);
    }

    public synchronized void load(InputStream in) {
        try {
            props.load(in);
            in.close();
        } catch (Exception e) {
            log.error("Unable to load the enPass client properties.", e);
        }
    }
}
