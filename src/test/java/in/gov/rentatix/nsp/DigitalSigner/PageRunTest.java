/*
 * Runs DigitalDocumentSigner1 through Page, as a browser would, from a properties file written
 * into the temporary folder, and checks what the page reports at three stages. HostedTest answers
 * each dialog and counts System.exit calls, so the exit count carries over from one run to the
 * next.
 */
package in.gov.rentatix.nsp.DigitalSigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Page;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageRunTest extends HostedTest {

	@TempDir
	File folder;

	/**
	 * The params are stored to a file so that Page.main can read them through its own AppletStub
	 * before it runs init, start and invokeSigner.
	 */
	private void runPage(Properties params) throws Exception {
		File page = new File(folder, "page.properties");
		try (Writer out = new FileWriter(page)) {
			params.store(out, null);
		}
		Page.main(new String[] { "DigitalDocumentSigner1", page.getPath() });
	}

	@Test
	void pageChecksItsParamsTheDriverAndThePin() throws Exception {
		Properties params = new Properties();
		try (FileReader in = new FileReader("stubs/page.properties")) {
			params.load(in);
		}
		// The params are cloned so the later runs still get the full set; only the copy loses
		// fileName.
		Properties missing = (Properties) params.clone();
		missing.remove("fileName");
		runPage(missing);
		assertEquals(List.of("No file found for digital signing! Contact admin"), messages);
		assertEquals(1, exits);

		messages.clear();
		runPage(params);
		assertEquals(List.of("Please Install/Update your Digital Signature Drivers"), messages);
		assertTrue(printed().contains("window.message([ Please Install Drivers  try again])"));
		assertEquals(2, exits);

		messages.clear();
		// With this file present, the applet gets past its driver check to the PIN prompt. answers
		// is empty, so an empty PIN is typed, and it is refused without another exit.
		File driver = new File("C:\\Windows\\SysWOW64\\TRUSTKEYP11_ND_v34.dll");
		try {
			driver.createNewFile();
			runPage(params);
		} finally {
			driver.delete();
		}
		assertEquals(List.of("Please enter your password:", "Enter valid Password!"), messages);
		assertEquals(2, exits);
	}
}
