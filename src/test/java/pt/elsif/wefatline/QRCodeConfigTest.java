/*
 * Tests that QRCodeConfig, built with the name of the base element, accepts a base64-encoded XML
 * code and returns values by tag name. One test reads two values under names in other letter
 * cases, plus one tag the code lacks. The other expects Init to return false when the root element
 * differs or the text is not XML.
 */
package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The company set-up QR code that frmConfig reads: base64 XML, values by tag name. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeConfigTest {

    /**
     * Wraps XML as Init takes it: its UTF-8 bytes in base64.
     */
    private static String qr(String xml) {
        return Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void readsPlainValuesByTagNameIgnoringCase() {
        QRCodeConfig cfg = new QRCodeConfig("WEuroGest");
        assertTrue(cfg.Init(qr("<WEuroGest><WS_Address enc=\"0\">127.0.0.1</WS_Address>"
                + "<WS_Port enc=\"0\">8090</WS_Port></WEuroGest>")));
        assertEquals("127.0.0.1", cfg.getValue("ws_address"));
        assertEquals("8090", cfg.getValue("WS_Port"));
        // A tag absent from the code reads as an empty string, not null.
        assertEquals("", cfg.getValue("WS_SQLDB"));
    }

    @Test
    public void refusesACodeWithoutTheBaseElementOrNotXml() {
        assertFalse(new QRCodeConfig("WEuroGest").Init(qr("<Other><WS_Port enc=\"0\">1</WS_Port></Other>")));
        // Text that is not XML makes Init return false rather than throw.
        assertFalse(new QRCodeConfig("WEuroGest").Init(qr("not xml")));
    }
}
