package fi.solnotec.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * L16: licence verification refuses what is missing, malformed, signed by another key or meant for
 * other packages. No key or licence is made here.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseAnalyzerTest {

    private static final String PACKAGE = "fi.solnotec.pokeloki";
    private static final byte[] SALT = "0123456789".getBytes(StandardCharsets.US_ASCII);
    private static final String BEGIN = "========== BEGIN-SIGNATURE-V1 ==========\n";
    private static final String END = "=========== END-SIGNATURE-V1 ===========";

    private static LicenseStatus signature(String licence, RSAPublicKey key) {
        return LicenseAnalyzer.verifyLicenseSignatureValidity(licence.getBytes(StandardCharsets.US_ASCII), SALT, key);
    }

    private static LicenseStatus message(String licence) {
        return LicenseAnalyzer.verifyLicenseMessageValidity(
                LicenseParser.parseLicenseMessage(licence.getBytes(StandardCharsets.US_ASCII)), PACKAGE);
    }

    /** Some RSA public key that signed no licence: a certificate authority's key from the JDK's trust store. */
    private static RSAPublicKey someoneElsesKey() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            store.load(in, null);
        }
        for (String alias : Collections.list(store.aliases())) {
            Certificate cert = store.getCertificate(alias);
            PublicKey key = cert != null ? cert.getPublicKey() : null;
            if (key instanceof RSAPublicKey) {
                return (RSAPublicKey) key;
            }
        }
        return null;
    }

    @Test
    public void missingOrUnmarkedLicenceIsRefused() {
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND,
                LicenseAnalyzer.verifyLicenseSignatureValidity(null, SALT, null));
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND,
                LicenseAnalyzer.verifyLicenseMessageValidity(null, PACKAGE));
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND, message("packagename=" + PACKAGE + "\n"));
        assertEquals(LicenseStatus.INVALID_MESSAGE_NOT_FOUND, signature("garbage \u0001\u0002", null));
    }

    @Test
    public void malformedOrForeignSignatureIsRefused() throws Exception {
        String text = "packagename=" + PACKAGE + "\n";
        assertEquals(LicenseStatus.INVALID_SIGNATURE_NOT_FOUND, signature(text + BEGIN + "QUJD\n", null));
        assertEquals(LicenseStatus.INVALID_SIGNATURE, signature(text + BEGIN + "**not base64**\n" + END, null));

        RSAPublicKey key = someoneElsesKey();
        assertNotNull("the JDK trust store holds an RSA certificate", key);
        byte[] block = new byte[key.getModulus().bitLength() / 8];
        Arrays.fill(block, (byte) 0x11);
        String base64 = Base64.getEncoder().encodeToString(block);
        assertEquals(LicenseStatus.INVALID_SIGNATURE, signature(text + BEGIN + base64 + "\n" + END, key));
        assertEquals("the key refused it", "Invalid cipher", ShadowLog.getLogsForTag("LicenseAnalyzer").get(0).msg);
    }

    @Test
    public void licenceForOtherPackagesIsRefused() {
        String sig = BEGIN + "QUJD\n" + END;
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND,
                message("# packagename=" + PACKAGE + "\nowner=someone\n" + sig));
        assertEquals(LicenseStatus.ACCESS_DENIED_INVALID_LICENSE,
                message("packagename=com.other.app,fi.solnotec.pokeloki.*,fi.*.other\n" + sig));
        assertEquals(LicenseStatus.ACCESS_DENIED_INVALID_LICENSE, message("packagename=\n" + sig));
        // A matching name only makes the message valid; access still needs the signature.
        assertEquals(LicenseStatus.ACCESS_DENIED_VALID_MESSAGE,
                message("packagename=com.other.app\npackagename=fi.*.poke*\n" + sig));
    }
}
