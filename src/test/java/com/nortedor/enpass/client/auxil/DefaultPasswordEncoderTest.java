package com.nortedor.enpass.client.auxil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DefaultPasswordEncoderTest {
    @Test
    public void encode() {
        DefaultPasswordEncoder encoder = new DefaultPasswordEncoder();
        // "1" (odd) and "2" (even) are the sid bytes that "a" and "b" are mixed with
        assertEquals("H3J2", encoder.encode("ab", "xyz12345"));
        // a password longer than the sid allows: the sid is used again from its start ("x" for "c")
        assertEquals("H3J2mz", encoder.encode("abc", "xyz12"));
        // A null sid gives null, not an exception.
        assertNull(encoder.encode("ab", null));
    }
}
