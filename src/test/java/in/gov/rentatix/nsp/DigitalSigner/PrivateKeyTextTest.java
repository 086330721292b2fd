/*
 * Checks that a DSA private key, saved to text by savePrivateKey and loaded back by
 * loadPrivateKey, equals the original.
 */
package in.gov.rentatix.nsp.DigitalSigner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.junit.jupiter.api.Test;

class PrivateKeyTextTest {

	@Test
	void savedKeyTextLoadsBackTheSameKey() throws Exception {
		PrivateKey key = KeyPairGenerator.getInstance("DSA").generateKeyPair().getPrivate();
		assertEquals(key, DigitalDocumentSigner1.loadPrivateKey(new DigitalDocumentSigner1().savePrivateKey(key)));
	}
}
