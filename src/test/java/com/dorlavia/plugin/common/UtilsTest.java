package com.dorlavia.plugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signing and reply-reading rules that every API job rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void signsWithHmacSha256InBase64() {
        assertEquals("97yD9DBThCSxMpjmqm+xQ+9NWaFJRhdZl0edvC0aPNg=",
            Utils.Base64SHA256("The quick brown fox jumps over the lazy dog", "key"));
    }

    @Test
    public void jsonValueGivesNestedJsonAsTextAndNullWhenMissing() {
        String reply = "{\"value\":{\"code\":\"WELCOME\",\"n\":[1,2]},\"count\":3}";
        assertEquals("{\"code\":\"WELCOME\",\"n\":[1,2]}", Utils.jsonValue("value", reply).toString());
        assertEquals("[1,2]", Utils.jsonValue("n", Utils.jsonValue("value", reply).toString()).toString());
        assertEquals(3, Utils.jsonValue("count", reply));
        assertNull(Utils.jsonValue("message", reply));
        assertNull(Utils.jsonValue("message", "Connection refused"));
        assertNull(Utils.jsonValue("message", null));
    }
}
