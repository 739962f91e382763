/*
 * Pins down how ScanCode.parse splits scanned text: an optional ";number" suffix and a leading
 * part that is either the prefix followed by a code or a plain label.
 */
package com.garratro.billet.clientv2.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

/** The shipped config's QR prefix is "DSK". */
@RunWith(HostRunner.class)
public class ScanCodeTest {

    @Test
    public void readsPrefixedCodeWithOrWithoutNumber() {
        // The prefix is stripped and the rest kept as the code; without a suffix there is no
        // number.
        ScanCode plain = ScanCode.parse("DSK1234");
        assertEquals("1234", plain.code);
        assertNull(plain.number);
        assertNull(plain.label);

        // The part after ";" is read as a Long.
        ScanCode numbered = ScanCode.parse("DSK1234;17");
        assertEquals("1234", numbered.code);
        assertEquals(Long.valueOf(17), numbered.number);
        assertNull(numbered.label);
    }

    @Test
    public void unprefixedPartBecomesLabel() {
        // Without the prefix the part is a label, and then a number is present.
        ScanCode labelled = ScanCode.parse("BUS12;3");
        assertNull(labelled.code);
        assertEquals("BUS12", labelled.label);
        assertEquals(Long.valueOf(3), labelled.number);
        // the prefix alone leaves no code, so the whole part is the label
        assertEquals("DSK", ScanCode.parse("DSK;3").label);
    }

    @Test
    public void rejectsMalformedText() {
        // Rejected: empty text, a label with no number, the bare prefix, a zero, non-numeric or
        // negative number, more than one separator, and an empty number.
        assertNull(ScanCode.parse(""));
        assertNull(ScanCode.parse("BUS12"));
        assertNull(ScanCode.parse("DSK"));
        assertNull(ScanCode.parse("DSK12;0"));
        assertNull(ScanCode.parse("DSK12;x"));
        assertNull(ScanCode.parse("BUS12;-4"));
        assertNull(ScanCode.parse("a;1;2"));
        assertNull(ScanCode.parse("DSK12;"));
    }
}
