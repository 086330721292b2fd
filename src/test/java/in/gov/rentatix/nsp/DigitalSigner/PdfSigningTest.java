/*
 * Signs PDFs with the key from the soft token, checks each signed copy's signature and box, and
 * checks that DigitalDocumentSigner1 uploads its copy to UploadServer. provision opens the token
 * store and server once for the class. useTokensKey must run before signing because it loads the
 * key, certificate and chain. pdf writes a one-page input, and verifiedSignatureBox and streams
 * read the results back with the same PDF library.
 */
package in.gov.rentatix.nsp.DigitalSigner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import host.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import netscape.javascript.JSObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSigningTest extends HostedTest {

	@TempDir
	File folder;
	Key key;
	X509Certificate cer;
	Certificate[] chain;

	@BeforeAll
	static void provision() throws Exception {
		provisionToken();
		startUploadServer();
	}

	/**
	 * Reads the entry under the first alias the token store lists, unlocked with the PIN the token
	 * script printed.
	 */
	private void useTokensKey() throws Exception {
		key = tokenStore.getKey(tokenAlias(), token.getProperty("pin").toCharArray());
		cer = (X509Certificate) tokenStore.getCertificate(tokenAlias());
		chain = tokenStore.getCertificateChain(tokenAlias());
	}

	/**
	 * The paragraph carries the file name, so each input differs. size sets the page box, which
	 * decides where Temp puts its signature.
	 */
	private File pdf(String name, Rectangle size) throws Exception {
		File file = new File(folder, name);
		Document document = new Document(size);
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("Certificate " + name));
		document.close();
		return file;
	}

	/** Verifies the signed copy's signature and returns its box: page, llx, lly, urx, ury. */
	private static float[] verifiedSignatureBox(File signed) throws Exception {
		AcroFields fields = new PdfReader(signed.getPath()).getAcroFields();
		String name = (String) fields.getSignatureNames().get(0);
		assertTrue(fields.verifySignature(name).verify());
		return fields.getFieldPositions(name);
	}

	/**
	 * Joins the decoded bytes of every stream object so that text drawn in the signature
	 * appearance can be searched. Object 0 is the free head of the cross-reference table, so the
	 * loop starts at 1.
	 */
	private static String streams(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		StringBuilder text = new StringBuilder();
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PRStream)
				text.append(new String(PdfReader.getStreamBytes((PRStream) object), "ISO-8859-1"));
		}
		return text.toString();
	}

	@Test
	void signerSignsAndUploadsEachPdf() throws Exception {
		useTokensKey();
		DigitalDocumentSigner1 applet = new DigitalDocumentSigner1();
		applet.inputPdf = "certificate.pdf";
		giveProgressArea(applet);
		int signed = applet.getSignedCount();
		String input = pdf("certificate.pdf", PageSize.A4).getPath();
		// run() is called on the test thread, so the signing and upload are done before the
		// assertions. The window is JSObject's, which prints each script call.
		new DigitalDocumentSigner1.MyRunnable(applet, input, key, cer, chain, "", folder.getPath(), input + "!@#ACK1", "uploads/2026", "APP1", "MS1", JSObject.getWindow(applet), "signed.pdf", uploadURL + "upload").run();

		File copy = new File(folder.getPath() + "\\signed.pdf");
		verifiedSignatureBox(copy);
		// The signer's name from the token's certificate has to appear in one of the decoded
		// streams.
		assertTrue(streams(copy).contains("Test Signer"));
		assertArrayEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(new File(uploaded, copy.getName()).toPath()));
		// UploadServer prints each form field other than signed_file as "name: value", so the
		// upload's fields are checked in the captured output.
		assertTrue(printed().contains("applicationId: APP1"));
		assertTrue(printed().contains("meesevaId: MS1"));
		assertTrue(printed().contains("uploadtoServerPath: uploads/2026"));
		// One PDF signed raises the count by exactly one.
		assertEquals(signed + 1, applet.getSignedCount());
		assertTrue(printed().contains("window.enable(null)"));

		// through the token login: with no "Local Disk" root the copies go to C:\DocSigner, and a missing PDF is reported
		DigitalDocumentSigner1 page = signer("PdfSigner", token.getProperty("serial"));
		// Page supplies the page's params from stubs/page.properties to this second applet.
		page.setStub(new Page(new File("stubs/page.properties")));
		page.inputPdf = new File(folder, "missing.pdf").getPath();
		page.readeTokenAndSignFile(token.getProperty("pin"));
		// File.delete removes a directory only when it is empty.
		new File("C:\\DocSigner").delete();
		assertTrue(messages.get(0).startsWith("Certificates Digitally Signed."));
		assertTrue(messages.get(0).contains("The following ACK numbers were not digitally signed : \n" + page.inputPdf + " - IO Exception"));
		// The failed second run leaves the count read through the first applet unchanged.
		assertEquals(signed + 1, applet.getSignedCount());
	}

	@Test
	void tempPlacesItsBoxByThePageSize() throws Exception {
		useTokensKey();
		Temp applet = new Temp();
		giveProgressArea(applet);
		pdf("small.pdf", PageSize.A4);
		pdf("large.pdf", new Rectangle(1200, 1500));
		// Both files go through the same call, so the only difference between them is the page
		// size.
		new Temp.MyRunnable(applet, key, cer, chain, folder.getPath() + "/", folder.getPath(), "small.pdf", "", "APP1", "POE", "1").run();
		new Temp.MyRunnable(applet, key, cer, chain, folder.getPath() + "/", folder.getPath(), "large.pdf", "", "APP1", "POE", "1").run();

		// The A4 page (595 by 842) gets its box from 420,180 to 650,230 on page 1. The 1200 by
		// 1500 page gets 1000,240 to 1140,375.
		assertArrayEquals(new float[] { 1, 420, 180, 650, 230 }, verifiedSignatureBox(new File(folder.getPath() + "\\small.pdf")));
		assertArrayEquals(new float[] { 1, 1000, 240, 1140, 375 }, verifiedSignatureBox(new File(folder.getPath() + "\\large.pdf")));
	}
}
