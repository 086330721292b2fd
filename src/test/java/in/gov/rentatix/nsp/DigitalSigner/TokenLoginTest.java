/*
 * Logs DigitalDocumentSigner1 and Temp in to the soft token through readeTokenAndSignFile and
 * checks three cases for each: the registered serial with the right PIN, an unknown serial, and
 * wrong PINs. HostedTest types the queued answers into the PIN dialogs and counts exits, which add
 * up within each test. Each wrong-PIN case ends with unlockToken, because three wrong PINs lock
 * the token for the tests that follow.
 */
package in.gov.rentatix.nsp.DigitalSigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenLoginTest extends HostedTest {

	@BeforeAll
	static void provision() throws Exception {
		provisionToken();
	}

	/** True when the key signs what the token's certificate verifies. */
	private static boolean isTokensKey(Key key) throws Exception {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey) key);
		signer.update("document".getBytes());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(tokenStore.getCertificate(tokenAlias()));
		verifier.update("document".getBytes());
		return verifier.verify(signer.sign());
	}

	/**
	 * Sets the same fields as HostedTest.signer, apart from flag.
	 */
	private Temp temp(String name, String serial) {
		Temp applet = new Temp();
		applet.tokenCfgInfo = name + "$" + token.getProperty("library");
		applet.tokenSlNo = serial;
		return applet;
	}

	@Test
	void signerLogsInToTheRegisteredToken() throws Exception {
		DigitalDocumentSigner1 applet = signer("SignerLogin", token.getProperty("serial"));
		applet.readeTokenAndSignFile(token.getProperty("pin"));
		assertTrue(isTokensKey(DigitalDocumentSigner1.getPrivateKey()));
		// The provider config is built from the name before "$" and the library after it, plus the
		// token's slot.
		assertEquals("name=SignerLogin\nlibrary=" + token.getProperty("library") + "\nslot=" + token.getProperty("slot"), applet.getTokenConfigInfo());
		assertEquals(0, exits);

		// An unknown serial makes the applet report the mismatch and exit.
		signer("SignerOther", "123abc").readeTokenAndSignFile(token.getProperty("pin"));
		assertEquals(List.of("Registered Token and plugged in Token Not Matched "), messages);
		assertTrue(printed().contains("window.tokenNotMapped([])"));
		assertEquals(1, exits);

		messages.clear();
		// The PKCS#11 login holds for the whole process, so the token has to be logged out before
		// a wrong PIN can be refused.
		logOut();
		// The call's own PIN and the two queued answers are all wrong, which makes three tries in
		// all, and each of the two retries shows a prompt.
		answers.add("000000");
		answers.add("111111");
		signer("SignerWrongPin", token.getProperty("serial")).readeTokenAndSignFile("999999");
		assertEquals(List.of("Please Re enter your password:", "Please Re enter your password:"), messages);
		assertTrue(printed().contains("window.invPasswords(null)"));
		assertEquals(2, exits);
		unlockToken();
	}

	@Test
	void tempLogsInToTheRegisteredToken() throws Exception {
		// Cleared so that the assertion below can only see the key this login stores.
		Temp.secreteKey = null;
		temp("TempLogin", token.getProperty("serial")).readeTokenAndSignFile(token.getProperty("pin"));
		// The login run creates this folder; File.delete removes it only if it is empty.
		new File("C:\\CGG").delete();
		assertTrue(isTokensKey(Temp.secreteKey));
		// After logging in, the signing step reports an IO Exception for its default file and
		// exits once.
		assertTrue(printed().contains("Users\\user\\Desktop\\1.pdf - IO Exception"));
		assertEquals(1, exits);

		temp("TempOther", "123abc").readeTokenAndSignFile(token.getProperty("pin"));
		assertTrue(printed().contains("Registered Token and plugged in Token Not Matched \n"));
		assertTrue(printed().contains("window.tokenNotMapped([])"));
		assertEquals(2, exits);

		logOut();
		answers.add("000000");
		answers.add("111111");
		temp("TempWrongPin", token.getProperty("serial")).readeTokenAndSignFile("999999");
		assertEquals(List.of("Entered Password Wrong!..Please Re enter your password:", "Entered Password Wrong!..Please Re enter your password:"), messages);
		assertTrue(printed().contains("password, that you are entering is incorrect..!"));
		assertEquals(3, exits);
		unlockToken();

		// an empty PIN is asked for again; a restart keeps the driver path
		Temp applet = new Temp();
		answers.add("");
		answers.add(token.getProperty("pin"));
		assertEquals(token.getProperty("pin"), applet.getPassword());
		answers.add(token.getProperty("pin"));
		answers.add(token.getProperty("pin"));
		applet.start();
		applet.start();
		new File("C:\\index\\").delete();
		// After two starts, tokenCfgInfo still holds its name and driver path.
		assertEquals("SafeNetToken$C:\\Windows\\System32\\eps2003csp11.dll", applet.tokenCfgInfo);
	}
}
