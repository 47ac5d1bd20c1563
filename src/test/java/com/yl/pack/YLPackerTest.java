package com.yl.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * initSdk unpacks its config file and the hmac jobs unpack the hmac through YLPacker; the packer
 * itself is the stand-in shadow in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class YLPackerTest {

    @Test
    public void packedTextUnpacksToTheOriginal() {
        String json = "{\"weight\":\"70.5\",\"mac\":\"C4:A9:B8:00:11:22\"}";
        String packed = YLPacker.pack(json);
        assertNotEquals(json, packed);
        assertEquals(packed.toLowerCase(), packed);
        assertEquals(json, YLPacker.unpack(packed));
    }

    @Test
    public void textThatIsNotPackedGivesTheFailureText() {
        assertEquals("JAVA UNPACK FAILED", YLPacker.unpack("not packed"));
        assertEquals("JAVA UNPACK FAILED", YLPacker.unpack("abc"));
    }
}
