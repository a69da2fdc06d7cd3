/*
 * Checks the mask rules that MaskProvider takes from the file named by a property: extensions, URI
 * patterns and the separate trans-post URI list.
 */
package com.nortedor.enpass.client.auxil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortedor.enpass.client.util.PropMngr;

import org.junit.Test;

public class MaskProviderTest {
    @Test
    public void maskRules() {
        // This is set before the provider is built because the test expects the rules from this
        // file.
        PropMngr.getInst().getProps().setProperty("enpass.client.mask.file", "/test-mask.properties");
        MaskProvider masks = new MaskProvider();
        assertTrue(masks.isMaskExtension("png"));
        assertFalse(masks.isMaskExtension("jsp"));
        assertTrue(masks.isMaskUri("/health.jsp"));
        // Adding a suffix breaks the match, so the rule for /health.jsp must match the whole URI
        // and not a prefix.
        assertFalse(masks.isMaskUri("/health.jsp.bak"));
        assertTrue(masks.isMaskUri("/public/index.jsp"));
        assertTrue(masks.isMaskUri("/shop/open/list.jsp"));
        assertTrue(masks.isMaskUri("/shop/report_nosso.jsp"));
        assertFalse("an empty pattern masks nothing", masks.isMaskUri("/shop/cart.jsp"));
        assertTrue(masks.isTransPostUri("/api/receive.jsp"));
        assertFalse(masks.isTransPostUri("/public/index.jsp"));
    }
}
