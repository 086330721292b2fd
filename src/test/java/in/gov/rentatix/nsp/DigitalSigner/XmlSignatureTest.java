/*
 * Signs a small XML file with the token's key through generateXMLDigitalSignature, which posts the
 * result to UploadServer. The uploaded copy is then checked for its algorithms, and
 * isXmlDigitallySigned and isXmlDigitalSignatureValid must tell it apart from the unsigned
 * original, from a wrong key and from edited content. A second call with a public key in place of
 * the private key must upload nothing.
 */
package in.gov.rentatix.nsp.DigitalSigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlSignatureTest extends HostedTest {

	@TempDir
	File folder;

	@BeforeAll
	static void provision() throws Exception {
		provisionToken();
		startUploadServer();
	}

	@Test
	void signedXmlIsUploadedAndValidatesOnlyAsSigned() throws Exception {
		File original = new File(folder, "application.xml");
		Files.writeString(original.toPath(), "<application><id>APP1</id><name>Ravi</name></application>");
		X509Certificate cer = (X509Certificate) tokenStore.getCertificate(tokenAlias());
		DigitalDocumentSigner1 applet = new DigitalDocumentSigner1();
		// The last part of the URL's path names the file UploadServer saves, which is read back
		// below.
		applet.generateXMLDigitalSignature(original.toURI().toString(), uploadURL + "application-signed.xml", tokenStore.getKey(tokenAlias(), token.getProperty("pin").toCharArray()), cer.getPublicKey(), cer);
		assertEquals("XML file with attached digital signature generated successfully ...", messages.get(0));
		// The success path shows one message and exits once.
		assertEquals(1, exits);

		File signed = new File(uploaded, "application-signed.xml");
		String upload = Files.readString(signed.toPath());
		assertTrue(upload.contains("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"));
		assertTrue(upload.contains("<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"));
		assertTrue(upload.contains("<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"));
		// Only the uploaded copy contains a Signature element; the original never had one.
		assertTrue(applet.isXmlDigitallySigned(signed.toURI().toString()));
		assertFalse(applet.isXmlDigitallySigned(original.toURI().toString()));

		assertTrue(applet.isXmlDigitalSignatureValid(signed.toURI().toString(), cer.getPublicKey()));
		// The public key of a freshly generated RSA pair has to fail against the same file.
		assertFalse(applet.isXmlDigitalSignatureValid(signed.toURI().toString(), KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));
		// Changing element text after signing changes the digest, so validation of the edited file
		// must fail.
		Files.writeString(signed.toPath(), upload.replace("Ravi", "Ravi Kumar"));
		assertFalse(applet.isXmlDigitalSignatureValid(signed.toURI().toString(), cer.getPublicKey()));

		// a key that can't sign: nothing is uploaded and no success is shown
		messages.clear();
		// A public key as the signing key must leave no upload, no message and no further exit.
		applet.generateXMLDigitalSignature(original.toURI().toString(), uploadURL + "unsigned.xml", cer.getPublicKey(), cer.getPublicKey(), cer);
		assertFalse(new File(uploaded, "unsigned.xml").exists());
		assertTrue(messages.isEmpty());
		assertEquals(1, exits);
	}
}
