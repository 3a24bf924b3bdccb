/*
 * Tests Entry.Action.fromValue, which must reject an unknown name with an INVALID
 * CompletionException, and the escaping that CefExtensions applies to values.
 */
package com.hp.sdn.app.sentinel.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;

import org.junit.Test;

public class EntryRulesTest {

    @Test
    public void actionFromValue() {
        assertSame(Entry.Action.DROP, Entry.Action.fromValue("Drop"));
        try {
            Entry.Action.fromValue("block");
            fail("unknown action accepted");
        } catch (CompletionException e) {
            assertSame(CompletionException.FailureReason.INVALID, e.getFailureReason());
        }
    }

    @Test
    public void cefValuesAreEscaped() {
        String text = new CefExtensions.Builder().add("msg", "a=b\\c\nd\re|f").add("none", (String) null)
                .add("n", 7L).build().toString();
        // In the expected text, '=' and backslash gain a backslash, newline and return become \n
        // and \r, '|' stays, the null-valued key is left out, and pairs are joined by one space.
        assertEquals("msg=a\\=b\\\\c\\nd\\re|f n=7", text);
    }
}
