/*
 * Checks that totalNoOfFilesToBeSigned counts the comma-separated names in inputPdf: two for two
 * names, zero for an empty string.
 */
package in.gov.rentatix.nsp.DigitalSigner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProgressTest {

	@Test
	void totalCountsTheListedFiles() {
		DigitalDocumentSigner1 applet = new DigitalDocumentSigner1();
		applet.inputPdf = "ACK1.pdf,ACK2.pdf";
		assertEquals(2, applet.totalNoOfFilesToBeSigned());
		applet.inputPdf = "";
		assertEquals(0, applet.totalNoOfFilesToBeSigned());
	}
}
