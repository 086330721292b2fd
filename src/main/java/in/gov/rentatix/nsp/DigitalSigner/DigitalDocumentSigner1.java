/*
 * Signs PDF files with a key held on a PKCS#11 hardware token from inside a browser applet, then
 * uploads each signed file to a server. The page calls invokeSigner, which runs signDocument with
 * the applet's privileges. That method reads the applet parameters and picks a driver library from
 * the detected card reader, asks for the PIN, opens the token through a SunPKCS11 provider and
 * checks the certificate serial. It then hands the key to signAndStorePdf, which runs one
 * MyRunnable per input file on a single-thread executor. The static signed_count and result are
 * shared with those workers and reported in the closing dialog, and most failure paths end the JVM
 * with System.exit. XML-signature helpers build, post and check enveloped signatures.
 */
package in.gov.rentatix.nsp.DigitalSigner;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileSystemView;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import netscape.javascript.JSObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Instance fields are filled from page parameters by fetchRequestParameters and then read by the
 * token and signing methods on the same instance.
 */
public class DigitalDocumentSigner1 extends JApplet {

	/**
	 * Counts uploads that returned HTTP 200. Because it is static, it is shared by every instance
	 * and worker in the JVM and is never reset in this class, so getSignedCount and the summary
	 * dialog both read the running total.
	 */
	public static AtomicInteger signed_count = new AtomicInteger(0);
	
	String fileName;
	String actionPath;
	String mode;
	/**
	 * Set by fetchRequestParameters to "<name>$<folder><dll file>". getTokenConfigInfo splits it
	 * at the first '$'.
	 */
	String tokenCfgInfo;
	String fileBasePath;
	String uploadFilePath;
	/**
	 * Comma-separated list of source PDFs. Each item may carry a suffix after "!@#", which
	 * MyRunnable drops before opening the file.
	 */
	String inputPdf;
	String inputFileName;
	String outputPdf;
	String applicationId;
	/**
	 * Starts empty. fetchRequestParameters either overwrites it or ends the JVM.
	 */
	String meesevaId="";
	String tokenSlNo;
	String digiSignUploadURL;

	/**
	 * Becomes true only once fetchRequestParameters has read every parameter without an exception.
	 * getPassword, getTokenConfigInfo and readeTokenAndSignFile return early while it is false.
	 */
	boolean flag = false;
	
	static volatile String result = "";

	/**
	 * Created by signAndStorePdf and written by setThreadText. It is null until signing starts.
	 */
	private JTextArea jTa;
	

	@Override
	public void init() {
		
		super.init();
	}


	@Override
	public void start() {
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void destroy() {
		System.out.println("Applet Destoryed ,,,,,,,,,,,,,,,");
		
	}

	@Override
	public String getAppletInfo() {
		
		return "DigitalDocumentSignerApplet";
	}



	/**
	 * Reads the static counter, so the value includes uploads made by any instance in this JVM.
	 */
	public int getSignedCount() {
		return signed_count.get();
	}
	

	/**
	 * Counts the comma-separated entries of inputPdf. For example, "a.pdf,b.pdf" gives 2, while
	 * null or "" gives 0. String.split drops trailing empty pieces, so "a.pdf," also gives 1.
	 */
	public int totalNoOfFilesToBeSigned() {
		if (this.inputPdf != null && !this.inputPdf.equals(""))
			return this.inputPdf.split(",").length;
		return 0;
	}
	
	/**
	 * Wrapping signDocument in doPrivileged makes permission checks stop at the applet's own
	 * protection domain. Without it, a call from page script could not reach files, processes, the
	 * native token library or the network.
	 */
	public void invokeSigner(){
				AccessController.doPrivileged(new PrivilegedAction() {
		            public Object run() {
		            	signDocument();
		            		return null;
		            }
		      });

	}

	/**
	 * Runs the whole flow in order: read parameters, prompt for the PIN, then open the token and
	 * sign. Any Exception that escapes those steps produces the same wrong-password dialog,
	 * whatever its cause.
	 */
	public void signDocument(){
					fetchRequestParameters();


					try {
						boolean flag = false;
						
						if (!flag){

							String pwd = getPassword();

							readeTokenAndSignFile(pwd);
							
						}else{
							JOptionPane.showMessageDialog(null,"The Document presented for eSigning  has already been signed!");
							System.exit(0);
						}
						
					}catch(Exception x){
						x.printStackTrace();
						JOptionPane.showMessageDialog(null,"Digital signing failed due to wrong password!");
					}
	}

	
	/**
	 * Reads the stream to its end and joins lines with no separator, so "a\nb" becomes "ab". On an
	 * IOException the text read so far is returned, and the reader is closed in finally.
	 */
	private static String getStringFromInputStream(InputStream is) {
		  
		  BufferedReader br = null;
		  StringBuilder sb = new StringBuilder();
		  
		  String line;
		  try {
		    
		   br = new BufferedReader(new InputStreamReader(is));
		   while ((line = br.readLine()) != null) {
		    sb.append(line);
		   }
		   
		  } catch (IOException e) {
		   e.printStackTrace();
		   if (br != null) {
		    try {
		     br.close();
		    } catch (IOException e1) {
		     e1.printStackTrace();
		    }
		    
		   }
		  } finally {
		   if (br != null) {
		    try {
		     br.close();
		    } catch (IOException e) {
		     e.printStackTrace();
		    }
		   }
		  }
		  
		 return sb.toString();
	}
	

	/**
	 * Each required applet parameter is checked in turn. A missing one shows a dialog and ends the
	 * JVM, so the later fields are only set when all earlier ones were present.
	 */
	public void fetchRequestParameters() {
		// The page window is passed to findDriversInstalled, which calls a page function before
		// exiting.
		JSObject jso = JSObject.getWindow(this);
		try {
			if (this.getParameter("fileName") != null)
				fileName = this.getParameter("fileName");
			else {
				JOptionPane.showMessageDialog(null,"No file found for digital signing! Contact admin");
				System.exit(0);
			}
		
			if (this.getParameter("actionPath") != null)
				actionPath = this.getParameter("actionPath");
			else {
				JOptionPane.showMessageDialog(null,"No action path found for digital signing! Contact admin");
				System.exit(0);
			}

			if (this.getParameter("mode") != null)
				mode = this.getParameter("mode");
			else {
				JOptionPane.showMessageDialog(null,"No mode found for digital signing! Contact admin");
				System.exit(0);
			}

			if (this.getParameter("tokenCfgInfo") != null) {
				
				String basePath = "";
				String filePath = "";
								
				
				// Asks the Windows wmic tool for the OS architecture, with errors merged into the
				// same output. Any output containing "64", such as "64-bit", selects the SysWOW64
				// folder; anything else selects System32.
				ProcessBuilder builder = new ProcessBuilder(
						   "cmd.exe", "/c", "wmic OS get OSArchitecture");
						  builder.redirectErrorStream(true);
						  Process p = builder.start();
						  
						  // This local shadows the static result field and only holds the wmic
						  // output.
						  String result = getStringFromInputStream(p.getInputStream());

						  if(result.contains("64")) {

							  basePath="C:\\Windows\\SysWOW64\\";
						  }
						  else {

							  basePath="C:\\Windows\\System32\\";
						  }

						  System.out.println("the total path"+basePath+this.getParameter("tokenCfgInfo"));
						  // Returns just the driver file name. findDriversInstalled has already
						  // ended the JVM if the file was not found in basePath.
						  String dllfileName = findDriversInstalled(basePath , this.getParameter("tokenCfgInfo"), jso);
						  
						  if (dllfileName == null) {
								System.exit(0);
							}
						
						// Prefixes a fixed provider name and '$' so that getTokenConfigInfo can
						// split the name from the library path. For example, System32 plus x.dll
						// gives "<name>$C:\Windows\System32\x.dll".
						filePath = "SafeNetToken$"+basePath;
						tokenCfgInfo = filePath+dllfileName;
			}
			else {
				JOptionPane.showMessageDialog(null,"No action path found to get token configuration details for digital signing! Contact admin");
				System.exit(0);
			}
			
			if (this.getParameter("fileBasePath") != null)
				fileBasePath = this.getParameter("fileBasePath");
			else {
				JOptionPane.showMessageDialog(null,"No base path found to get document for digital signing! Contact admin");
				System.exit(0);
			}
		
			if (this.getParameter("inputPdf") != null)
				inputPdf = this.getParameter("inputPdf");
			else {
				JOptionPane.showMessageDialog(null,"No file found for digital signing! Contact admin");
				System.exit(0);
			}
			
			if (this.getParameter("inputFileName") != null)
				inputFileName = this.getParameter("inputFileName");
			else {
				JOptionPane.showMessageDialog(null,"No file Name found for digital signing! Contact admin");
				System.exit(0);
			}
			
			if (this.getParameter("digiSignUploadURL") != null)
				digiSignUploadURL = this.getParameter("digiSignUploadURL");
			else {
				JOptionPane.showMessageDialog(null,"No digiSignUploadURL found for digital signing! Contact admin");
				System.exit(0);
			}

			if (this.getParameter("outputPdf") != null)
				outputPdf = this.getParameter("outputPdf");
			else {
				JOptionPane.showMessageDialog(null,"No file found for digital signing! Contact admin");
				System.exit(0);
			}
			
			if (this.getParameter("applicationId") != null)
				applicationId = this.getParameter("applicationId");
			else {
				JOptionPane.showMessageDialog(null,"Cannot find Application Id value.");
				System.exit(0);
			}
			
			if (this.getParameter("meesevaId") != null)
				meesevaId = this.getParameter("meesevaId");
			else {
				JOptionPane.showMessageDialog(null,"Cannot find meeseva Option value.");
				System.exit(0);
			}
			
			
			
			if (this.getParameter("tokenSlNo") != null)
				tokenSlNo=this.getParameter("tokenSlNo") ;
			else {
				JOptionPane.showMessageDialog(null,"Token Id Not Found");
				System.exit(0);
			}
			
			// Reached only when every parameter was present. An exception thrown inside the try
			// leaves flag false and is only printed.
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Shows a modal dialog containing a password field. The OK/Cancel choice is not examined, so
	 * the returned string is whatever is in the field. When flag is false, null is returned
	 * without prompting.
	 */
	public String getPassword() {
		String pwd = null;
		
		if (flag) {
				JLabel label = new JLabel("Please enter your password:");
				JPasswordField jpf = new JPasswordField();
				JOptionPane.showConfirmDialog( null, new Object[] { label, jpf }, "Password:", JOptionPane.OK_CANCEL_OPTION);
				char [] value = jpf.getPassword();
				pwd = new String(value);

				if ( pwd == null || pwd.equals("") && !pwd.equals("password") ) {
					JOptionPane.showMessageDialog(null,"Enter valid Password!");
					this.start();
				}
		}
		
		return pwd;
	}	

	/**
	 * Lists PC/SC terminals through javax.smartcardio and keeps the first word of the name of the
	 * last terminal that has a card present. For example, a reader named "Acme Reader 0" gives
	 * "Acme". Returns null when no card is present or a CardException is thrown, including when
	 * terminal listing fails.
	 */
	public String detectCradTypeAndGetName() {
		String tokenName = null;
		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			
			List<CardTerminal> terminals = factory.terminals().list();						
			
			// Iterate on each terminal device
			for (CardTerminal terminal : terminals) {
				if (terminal.isCardPresent()) {
					{
						String name = terminal.getName();
						tokenName = name.split(" ")[0];
						tokenName = tokenName.trim();
					}
				}
			}
		} catch (CardException ex) {
			ex.printStackTrace();
		}
		return tokenName;
	}


	/**
	 * Loads the PKCS#11 library directly through the JDK's internal wrapper and returns the ID of
	 * the last slot holding a token, or -1 if none is found.
	 */
	public long getSlotWithToken(String libraryPath) {
	        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
	        String functionList = "C_GetFunctionList";
	        initArgs.flags = 0;

	        // Instantiate the Cryptoki library 
	        PKCS11 tmpPKCS11 = null;
	        long[] slotList = null;
	        long slotID = -1;

	        try {
				// The first attempt calls C_Initialize with flags 0. If that throws
				// PKCS11Exception, the second attempt passes null arguments and true for
				// omitInitialize, so C_Initialize is skipped.
				tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, false);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
	        catch (PKCS11Exception e) {
	        	try {
	        		initArgs = null;
	        		tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, true);
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (PKCS11Exception ex) {
					ex.printStackTrace();
				}
			}

	        try {
				// C_GetSlotList(true) lists only slots with a token present, and the loop keeps
				// the last one; slots [0, 3] give 3. If a C_GetTokenInfo call throws, the loop
				// stops with the last slot already kept. A null library handle lands in the
				// Throwable catch, which leaves -1.
				slotList = tmpPKCS11.C_GetSlotList(true);
				for (long slot : slotList) {
					tmpPKCS11.C_GetTokenInfo(slot);
					 slotID = slot;
				}				
			} catch (PKCS11Exception ex) {
				ex.printStackTrace();
			}
	        catch (Throwable t) {
				t.printStackTrace();
			}
	        
			return slotID;
	}



	/**
	 * Builds inline SunPKCS11 configuration text. For example, "tok$C:\a.dll" with slot 2 gives
	 * "name=tok\nlibrary=C:\a.dll\nslot=2".
	 */
	public String getTokenConfigInfo() {		

		if (!flag)
			return null;
		
		String pkcs11ConfigSettings = null;
		// tokenCfgInfo has the form <name>$<library path>
		String pkcs11ID = tokenCfgInfo.substring(0, tokenCfgInfo.indexOf('$'));
		String libraryPath = tokenCfgInfo.substring(tokenCfgInfo.indexOf('$') + 1);
 
		System.out.println("tokenCfgInfo::"+tokenCfgInfo);
		System.out.println("pkcs11ID::"+pkcs11ID);
		System.out.println("libraryPath::"+libraryPath);
		
		long slot = getSlotWithToken(libraryPath);
		
		// When no slot with a token is found, slot 0 is written instead of -1.
		if (slot == -1)
			slot = 0;		
		
		// A path containing spaces is quoted and its backslashes are doubled, so the quoted value
		// still reads back as the original path.
		if (libraryPath.contains(" ")) {
			libraryPath = libraryPath.replace("\\", "\\\\");
			libraryPath = "\"" + libraryPath + "\"";
		}
		
		pkcs11ConfigSettings =
		    "name=" + pkcs11ID + "\n" +
		    "library=" + libraryPath + "\n" +
		    "slot=" + slot;
		
		return pkcs11ConfigSettings;
	}
	

	/**
	 * Opens the token key store with the PIN, confirms the token's certificate serial matches
	 * tokenSlNo, then passes the first key and its chain on to signing.
	 */
	public void readeTokenAndSignFile(String password) {


		
		if (!this.flag)
			return;
		
		try {
			
			String pkcs11ConfigSettings = getTokenConfigInfo();			
			
			
			if (pkcs11ConfigSettings == null || pkcs11ConfigSettings.isEmpty()) {
				JOptionPane.showMessageDialog(null,"No token details found for digital signing!Contact admin");
					System.exit(0);
			}
			
			// Passing "--" followed by the text makes SunPKCS11 read its configuration inline
			// rather than from a file. The provider is then registered globally so KeyStore
			// lookups can find it.
			Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
			Security.addProvider(pkcs11Provider);

			KeyStore ks = KeyStore.getInstance("PKCS11", pkcs11Provider);

			boolean flag = true;
			// Allows three load attempts with i from 0 to 2. A load that fails with IOException
			// re-prompts before the second and third attempts only. For example, wrong, wrong,
			// right succeeds on the third attempt, and the password variable then holds the last
			// entry.
			for ( int i = 0; i <= 2; i++) {
				flag = true;
				try {

						ks.load(null, password.toCharArray());

				}catch( IOException e) {
					flag = false;
				}
				if (flag)
					break;

				if (i!=2) {
					JLabel label = new JLabel("Please Re enter your password:");
					JPasswordField jpf = new JPasswordField();
					JOptionPane.showConfirmDialog( null, new Object[] { label, jpf }, "Password:", JOptionPane.OK_CANCEL_OPTION);
					char [] value = jpf.getPassword();
					password = new String(value);
				}

			}

			// After three failures, the page function invPasswords is called. The JVM exits
			// through finally even if that call throws.
			if (!flag) {
				JSObject jso = JSObject.getWindow(this);
				try {
					jso.call("invPasswords", null);
				} finally {
					System.exit(0);
				}
			}

			
			Enumeration<String> aliases = ks.aliases();
			if (!aliases.hasMoreElements()) {
				JOptionPane.showMessageDialog(null,"No keys found for digital signing! Contact admin");
				System.exit(0);
			}
			// Only the first alias the key store enumerates is used, so a token holding several
			// keys signs with that one.
			String idAlias = aliases.nextElement();
			X509Certificate cer = (X509Certificate) ks.getCertificate(idAlias);
			//get Certificate Serial Number
			System.out.println("token Serial Number Sent ------------------"+tokenSlNo);
			System.out.println("Certificate  serail number in string  ------------------"+cer.getSerialNumber());
			System.out.println("the serail number  in Hexa Format ------------------"+cer.getSerialNumber().toString(16));
			// tokenSlNo must equal the certificate serial either in decimal or as lowercase hex
			// without leading zeros, as produced by BigInteger.toString(16). Serial 255 matches
			// "255" or "ff", but not "FF" or "00ff".
			if (tokenSlNo.equals(cer.getSerialNumber().toString()) || tokenSlNo.equals(cer.getSerialNumber().toString(16))) {
						
			}else {
				JOptionPane.showMessageDialog(null,"Registered Token and plugged in Token Not Matched ");
				try {
					JSObject jso = JSObject.getWindow(this);
					jso.call("tokenNotMapped", new String[] {""});
				} finally {
				
					System.exit(0);
				}
			}
			
			// The key is fetched with the same PIN that opened the store. It is also kept in the
			// static secreteKey so that getPrivateKey can return it.
			Key privateKey = ks.getKey(idAlias, password.toCharArray());
			Certificate chain[] = ks.getCertificateChain(idAlias);
			this.secreteKey = privateKey;
			signAndStorePdf(privateKey, cer, chain);
				
			

		} catch (Exception e) {
			// Failures here are printed only; no dialog is shown.
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Copies the stream one byte at a time until read returns -1. Any exception stops the copy
	 * silently, and the bytes read so far are returned.
	 */
	private byte[] streamToByteArray(InputStream rangeStream) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int reads;
		try {
			reads = rangeStream.read();
			while (reads != -1) {
				baos.write(reads);
				reads = rangeStream.read();
			}
		} catch (Exception e) {
		}

		return baos.toByteArray();
	}

	/**
	 * Creates an enveloped XML signature over the whole document, using the "" reference, SHA-256,
	 * inclusive canonicalization and RSA-SHA256. It then posts the signed document to
	 * destnSignedXmlFilePath through storeSignedDoc. The key must therefore be an RSA key.
	 */
	public void generateXMLDigitalSignature(String originalXmlFilePath, String destnSignedXmlFilePath, Key privateKey, PublicKey publicKey, X509Certificate cer) {
		Document doc = getXmlDocument(originalXmlFilePath);
		XMLSignatureFactory xmlSigFactory = XMLSignatureFactory.getInstance("DOM");
		// With the root as the parent node, the Signature element is appended as the root's last
		// child.
		DOMSignContext domSignCtx = new DOMSignContext(privateKey, doc.getDocumentElement());
		Reference ref = null;
		SignedInfo signedInfo = null;
		
		try {
			// The enveloped transform removes the Signature element itself from the digest input,
			// so adding the signature does not change the digest it covers.
			ref = xmlSigFactory.newReference("",
					   xmlSigFactory.newDigestMethod(DigestMethod.SHA256, null),
					   Collections.singletonList
					   (xmlSigFactory.newTransform(Transform.ENVELOPED , (XMLStructure) null)),
					   null, null);
			
			signedInfo = xmlSigFactory.newSignedInfo
		        (xmlSigFactory.newCanonicalizationMethod
		          (CanonicalizationMethod.INCLUSIVE, (XMLStructure) null),
		          xmlSigFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), 
		          Collections.singletonList(ref));
		} catch (NoSuchAlgorithmException ex) {			
			ex.printStackTrace();
		} catch (InvalidAlgorithmParameterException ex) {
			ex.printStackTrace();
		}
				

     // KeyInfo carries both the certificate and the raw public key, so a verifier can use either
     // one.
     KeyInfo keyInfo = getKeyInfo(xmlSigFactory, publicKey, cer);

     XMLSignature xmlSignature = xmlSigFactory.newXMLSignature(signedInfo, keyInfo);

     try {
		// If signing fails, the method returns before anything is uploaded.
		xmlSignature.sign(domSignCtx);
	} catch (MarshalException ex) {
		ex.printStackTrace();
		return;
	} catch (XMLSignatureException ex) {
		ex.printStackTrace();
		return;
	}
     storeSignedDoc(doc, destnSignedXmlFilePath);
	}

	/**
	 * Builds KeyInfo with an X509Data entry holding the certificate, followed by a KeyValue for
	 * the public key, in that order.
	 */
	private KeyInfo getKeyInfo(XMLSignatureFactory xmlSigFactory, PublicKey publicKey, X509Certificate cert) {
		
		KeyInfo keyInfo = null;
		KeyValue keyValue = null;
		
	     KeyInfoFactory keyInfoFact = xmlSigFactory.getKeyInfoFactory();
	     List x509Content = new ArrayList();
	     x509Content.add(cert);
	     X509Data xd = keyInfoFact.newX509Data(x509Content);

	     List keyInfoContent = new ArrayList();


	     try {
			keyValue = keyInfoFact.newKeyValue(publicKey);
		} catch (KeyException ex) {
			ex.printStackTrace();
		}
	     
		keyInfoContent.add(xd);
	    keyInfoContent.add(keyValue);



	     keyInfo = keyInfoFact.newKeyInfo(keyInfoContent);
	     return keyInfo;
	}

	/**
	 * Serializes the DOM with an identity Transformer and POSTs it as text/plain in UTF-8 to the
	 * given URL. Only HTTP 200 shows the success dialog and exits; any other status returns
	 * silently.
	 */
	private void storeSignedDoc(Document doc, String uploadSignedXmlFilePath) {
		try{
			DOMSource domSource = new DOMSource(doc);
			
			StringWriter writer = new StringWriter();

		    StreamResult result = new StreamResult(writer);

		    TransformerFactory tf = TransformerFactory.newInstance();

		    Transformer transformer = tf.newTransformer();

		    transformer.transform(domSource, result);
		    String xml = writer.toString();
		    
			CloseableHttpClient httpclient = HttpClients.createDefault();

			HttpPost httppost = new HttpPost(uploadSignedXmlFilePath);
			HttpEntity entity = new StringEntity(xml, ContentType.create("text/plain", Consts.UTF_8));
			httppost.setEntity(entity);

			CloseableHttpResponse response = httpclient.execute(httppost);

			int statuscode = response.getStatusLine().getStatusCode();
			// The response and the client are closed before the status is acted on, because the
			// exit below would skip any later cleanup.
			response.close();
			httpclient.close();

			if (statuscode == HttpURLConnection.HTTP_OK) {
				JOptionPane.showMessageDialog(null,"XML file with attached digital signature generated successfully ...");
				System.exit(0);
			}

		}catch(IOException ex){
			JOptionPane.showMessageDialog(null,"Error occured while updating signed file! Contact admin");
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null,"Error occured while updating signed file! Contact admin");
		}catch(Throwable t1){
			JOptionPane.showMessageDialog(null,"Error occured while updating signed file! Contact admin");
			t1.printStackTrace();
		}

		}
	
	/**
	 * Opens the path as a URL, so it needs a scheme such as file: or http:. Lines are rejoined
	 * with "\n" and parsed namespace-aware, which getElementsByTagNameNS relies on. Any failure
	 * shows a dialog and returns null.
	 */
	private Document getXmlDocument(String xmlFilePath){
		
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try{
        	// Reject DOCTYPE declarations so no external entities are resolved
        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			URL fileLocation  = new URL(xmlFilePath);
			InputStream is = fileLocation.openStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String xmlString = null;
			String xmlData = "";
			
			while((xmlString = br.readLine())!= null){
				xmlData += xmlString + "\n";
			}
			br.close();
						
     	   doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmlData)));
     	   return doc;
     }catch(ParserConfigurationException ex){
    	 ex.printStackTrace();
    	 JOptionPane.showMessageDialog(null,"Document creation failed for digital signing! Contact admin");
     }
     catch(FileNotFoundException ex){
    	 ex.printStackTrace();
    	 JOptionPane.showMessageDialog(null,"Document creation failed for digital signing! Contact admin");
     }
     catch(SAXException ex){
    	 ex.printStackTrace();
    	 JOptionPane.showMessageDialog(null,"Document creation failed for digital signing! Contact admin");
     }catch(Exception ex){
    	 ex.printStackTrace();
    	 JOptionPane.showMessageDialog(null,"Document creation failed for digital signing! Contact admin");
     } catch (Throwable ex) {
    	 ex.printStackTrace();
    	 JOptionPane.showMessageDialog(null,"Document creation failed for digital signing! Contact admin");
	}
     return doc;
	}
	
	/**
	 * Returns true when at least one element named Signature in the XML DSig namespace exists
	 * anywhere in the document.
	 */
	public boolean isXmlDigitallySigned(String filePath){
		boolean flag = false;
		Document doc = getXmlDocument(filePath);
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() != 0)
			flag = true;
		
		return flag;
	}

	/**
	 * Validates only the first Signature element against the given public key. validate checks
	 * both the signature value and every reference digest. Returns false when there is no
	 * signature or when any exception is thrown.
	 */
	public boolean isXmlDigitalSignatureValid(String filePath, PublicKey publicKey) {
 
		boolean flag = false;
		
		try {
			
			Document doc = getXmlDocument(filePath);

		      NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		      if (nl.getLength() == 0) {
		    	  return flag;
		      }
		      DOMValidateContext valContext = new DOMValidateContext(publicKey, nl.item(0));

		      XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		      XMLSignature signature = fac.unmarshalXMLSignature(valContext);
		      
		      flag = signature.validate(valContext);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return flag;
	}	

	/**
	 * Adds a progress text area to the applet, picks a local output folder, queues one worker per
	 * input file, waits for all of them, reports the totals and exits.
	 */
	private void signAndStorePdf(Key privateKey, X509Certificate cer, Certificate[] chain) {
		
		final Container con = getContentPane();
		JPanel north = new JPanel();
		con.add(north, "North"); 
		
		jTa = new JTextArea(100,80);
		jTa.setSize(300, 1);
		jTa.setLineWrap(true);
		jTa.setCaretPosition(jTa.getText().length());
		con.add(jTa);
		
		// This is the default folder. The loop below replaces it with the first root whose system
		// type description contains "disk", for example "Local Disk" on C:\, which gives
		// C:\DocSigner.
		String folderPath = "C:\\DocSigner";
		final JSObject jso = JSObject.getWindow(this);
		final ExecutorService executor = Executors.newFixedThreadPool(1);
		final String serverURLPath = this.getCodeBase().toString();
		long startTime = System.currentTimeMillis();

		File file=new File(folderPath);
		
		try{
			FileSystemView fsv = FileSystemView.getFileSystemView();

			File[] paths = File.listRoots();
			boolean flag=false;
			for (File path:paths)
			{
						if(String.valueOf(fsv.getSystemTypeDescription(path)).toLowerCase().indexOf("disk")!=-1)
						{
								folderPath=path.getAbsolutePath()+"\\DocSigner";

								try {
										file = new File(folderPath.replace("/", "\\"));
									}catch (Exception e) {
										flag=true;
									}
								
								if(!flag)
									break;
								flag = false;
						}
			}
			// Creates the folder and any missing parents before the workers write into it.
			if (!file.exists()) {
				file.mkdirs();
			}

			String[] inputFiles = inputPdf.split(",");

			for (int i = 0; i < inputFiles.length; i++) {
				final String url = inputFiles[i];
										
				System.out.println("serverURLPath :: "+ serverURLPath);
				System.out.println("folderPath :: "+ folderPath);
				System.out.println("outputPdf :: "+ outputPdf);
				System.out.println("applicationId :: "+ applicationId);

				// The same list item is passed as both url and fileName, and outputPdf becomes the
				// worker's uploadToServerPath. Every worker writes the same local file,
				// folderPath\inputFileName. The single-thread pool runs them one at a time, so
				// each worker overwrites the previous file only after that file has been uploaded.
				final Runnable worker = new MyRunnable(this, url, privateKey, cer, chain, serverURLPath, folderPath, inputFiles[i], outputPdf, applicationId, meesevaId, jso, inputFileName, digiSignUploadURL);
				executor.execute(worker);
			}

			// shutdown lets the queued workers finish. The loop then polls until all of them have
			// ended, so the summary below counts every file.
			executor.shutdown();
			while (!executor.isTerminated()) {
			}
			System.out.println("\nFinished all threads");

			long endTime = System.currentTimeMillis();

			// Minutes come from integer division, so 119 s gives 1 and 59 s gives 0. The failure
			// list is added only when result is non-empty.
			JOptionPane.showMessageDialog(null,"Certificates Digitally Signed. \n\n " + signed_count.get() + " Files were signed in "+((endTime-startTime)/1000/60)+" minutes." +(!result.equals("")?(" The following ACK numbers were not digitally signed : \n" + result):""));
			System.out.println("signed successfully");
			System.exit(0);
				

		}catch(Exception ex){
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null,"Error occured while updating signed file! Contact admin");
		}
	}
	
	private static URI getBaseURI() {
	    return UriBuilder.fromUri("http://records.example/services/certificates").build("");
	}

	/**
	 * Signs and uploads one PDF. It holds the outer applet, used for progress text, and the page
	 * window, used for the "enable" callback.
	 */
	public static class MyRunnable implements Runnable {
		
	    private final String url;
	    Key privateKey;
		X509Certificate cer;
		Certificate chain[];
		/**
		 * Holds the signer's subject attributes, keyed by attribute name. Each worker has its own
		 * copy.
		 */
		Map<String, String> subjectMap = new HashMap<String, String>();
	    String serverURLPath;
		String folderPath;
		String fileName;
		DigitalDocumentSigner1 main;
		String uploadToServerPath;
		String inputFileName;
		String applicationId;
		String meesevaId;
		String digiSignUploadURL;
		JSObject jso; 

	    MyRunnable(DigitalDocumentSigner1 main, String url, Key privateKey, X509Certificate cer, Certificate chain[], String serverURLPath, String folderPath, String fileName, String uploadToServerPath,  String applicationId, String meesevaId, JSObject jso, String inputFileName, String digiSignUploadURL) {
	        this.main = main;
	    	this.url = url;
	    	this.privateKey = privateKey;
	    	this.cer=cer;
	    	this.chain=chain;
	    	this.serverURLPath = serverURLPath;
	    	this.folderPath = folderPath;
			System.out.println("FILENAME 1:" + this.fileName);

	    	System.out.println("FILENAME 1:" + fileName);

	    	System.out.println("----"+  fileName.split("!@#")[0]);
	    	// Keeps the text before the first "!@#". For example, "x/a.pdf!@#7" becomes "x/a.pdf";
	    	// an item with no marker is kept whole.
	    	this.fileName = fileName.split("!@#")[0];
				System.out.println("FILENAME 1:" + this.fileName);

	    	this.uploadToServerPath = uploadToServerPath;
	    	this.applicationId = applicationId;
	    	this.meesevaId = meesevaId;
	    	this.jso = jso;
	    	this.inputFileName = inputFileName;
	    	this.digiSignUploadURL = digiSignUploadURL;
	    }

	    public void run() {
	    	
	    	try {

				System.out.println("this.fileName ::: "+this.fileName);
				PdfReader reader = new PdfReader(fileName);
				System.out.println("this.folderPath + + inputFileName :::: "+this.folderPath +"\\" +this.inputFileName);
				// The parent directory is created so that inputFileName may contain subfolders.
				File LOCAL_STORAGE_FULL_PATH = new File(this.folderPath +"\\" +this.inputFileName);
	            File FOLDER_ONLY_PATH = new File(LOCAL_STORAGE_FULL_PATH.getParent());
	            if (!FOLDER_ONLY_PATH.exists()) {
	                FOLDER_ONLY_PATH.mkdirs();
	            }
				FileOutputStream fout =
						new FileOutputStream(this.folderPath +"\\" +this.inputFileName);
				// Passing '\0' keeps the source PDF's version. Calling without append mode
				// rewrites the whole file around the new signature.
				PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
				PdfSignatureAppearance sap = stp.getSignatureAppearance();
				PdfName[] pf = { PdfSignatureAppearance.WINCER_SIGNED, PdfSignatureAppearance.VERISIGN_SIGNED, PdfSignatureAppearance.SELF_SIGNED };

	    		boolean flag = false;
				// setCrypto is tried with each filter name in turn. The loop stops after the first
				// call that does not throw.
				for (PdfName pf1: pf) {
					try {
						sap.setCrypto((PrivateKey) privateKey, chain, null, pf1);
				    }
					catch(Exception e){
						flag = true;
					}
				
					if (!flag) {
						break;
					}
				}

			    // The crop box only seeds the rectangle. The four setters below fix it at x 350 to
			    // 500 and y 150 to 185 on page 1, which is 150 by 35 units.
			    Rectangle cropBox = reader.getCropBox(1);
			    Rectangle rectangle = new Rectangle(cropBox.right(),cropBox.bottom(),cropBox.right(),cropBox.bottom());

				rectangle.setTop        ( 185);
			    rectangle.setRight  ( 500);
			    rectangle.setBottom ( 150);
			    rectangle.setLeft       ( 350);

				// With a null field name, the library generates the name of the signature field.
				sap.setVisibleSignature(rectangle, 1, null);
				
				
				Principal subjectDtls = cer.getSubjectDN();
				String strSubjDtls = subjectDtls.toString();
				// The subject string is split on commas and then on "=". For example, "CN=A B,
				// O=Org" gives CN to "A B" and O to "Org", with keys trimmed. Pieces without "="
				// are skipped, and an attribute that is absent prints as null in the text below.
				String[] subjectArr = strSubjDtls.split(",");
				
				if (subjectArr.length > 0) {
					for ( int s=0; s<subjectArr.length; s++ ) {
						String[] subDtlsArr = subjectArr[s].split("=");
						if ( subDtlsArr.length > 1 ) {
							subjectMap.put( subDtlsArr[0].trim(), subDtlsArr[1] );
						}
					}
				}
				

				// The visible text is the date in dd-MM-yyyy form plus the CN, O and ST values and
				// the attribute shown as OID.2.5.4.17 in the subject string.
				sap.setLayer2Text("Signed On " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + " By " + subjectMap.get("CN") + ", \n (" + subjectMap.get("O") + "), " + subjectMap.get("ST") + ", " + subjectMap.get("OID.2.5.4.17"));
				
				// The signature is computed and the file completed only when the stamper closes,
				// so the upload must come after this call.
				stp.close();

				ClientConfig config = new DefaultClientConfig();

				Client client = Client.create(config);
				 System.out.println("the exception ------------"+digiSignUploadURL);

				WebResource resource = client.resource(digiSignUploadURL);
				File fileToUpload = new File(this.folderPath +"\\" +this.inputFileName);
				FormDataMultiPart multiPart=new FormDataMultiPart();
				if (fileToUpload != null) {
					// Sends four plain-text fields and the signed file as the part "signed_file"
					// in a multipart/form-data POST to digiSignUploadURL.
					multiPart.field("signed_on", new SimpleDateFormat("dd-MM-yyyy").format(new Date()),MediaType.TEXT_PLAIN_TYPE);
					multiPart.field("meesevaId", meesevaId.toString(),MediaType.TEXT_PLAIN_TYPE);
					multiPart.field("uploadtoServerPath", uploadToServerPath.toString(),MediaType.TEXT_PLAIN_TYPE);
					multiPart.field("applicationId", applicationId.toString(),MediaType.TEXT_PLAIN_TYPE);
					multiPart.bodyPart(new FileDataBodyPart("signed_file", fileToUpload, MediaType.APPLICATION_OCTET_STREAM_TYPE));
				}
				ClientResponse clientResp = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).post(ClientResponse.class,multiPart);

				System.out.println(fileName + " - " + clientResp.getStatus());

				// Only HTTP 200 increments the shared count and updates the progress text. Both
				// branches re-enable the page control, and a non-200 status is not added to
				// result.
				if (clientResp.getResponseStatus().getStatusCode() == HttpURLConnection.HTTP_OK) {
					signed_count.getAndIncrement();
					main.setThreadText(signed_count.get()+" / "+  main.totalNoOfFilesToBeSigned());
					jso.call("enable", null);
				}
				else {
					jso.call("enable", null);
				}
		
				
	    	}
			catch (IOException e) { 
				e.printStackTrace();
				// The failure line uses the name without its "!@#" suffix, and IOExceptions are
				// labelled separately from other exceptions.
				result = result + fileName + " - IO Exception\n";
				System.out.println(result);
			}
			catch (Exception e) {
				e.printStackTrace();
				result = result + fileName + " - Failed\n";
				System.out.println(result);
			}
		}
	}
	
	/**
	 * Called from worker threads, so jTa must already exist, as signAndStorePdf creates it. Calls
	 * are synchronized on this applet.
	 */
	public  synchronized void setThreadText(String s) {
	      jTa.setText(s);
	}
	
	private void serializeObjects(Key privateKey, X509Certificate cer, Certificate[] chain) {
		
		SerializationClassPoJo ser = new SerializationClassPoJo();
		ser.privateKey = privateKey;
		ser.chain = chain;
		ser.cer = cer;
		
		   try {
		         FileOutputStream fileOut = new FileOutputStream("G:\\DocSigner\\Object.dat");
		         ObjectOutputStream out = new ObjectOutputStream(fileOut);
		         out.writeObject(ser);
		         out.close();
		         fileOut.close();
		         System.out.printf("G:\\DocSigner\\Object.dat");
		      } catch (IOException i) {
		          i.printStackTrace();
		      }
	}
	
	public class SerializationClassPoJo implements Serializable  {
		
		public Key privateKey;
		public X509Certificate cer;
		public Certificate chain[];
	}
	
	public static void main(String[] args) throws FileNotFoundException {
		
		
	}

	 public void encryptTest(Key privKey, PublicKey pubKey) throws Exception {
		 
		 
			SecretKey secret = new SecretKeySpec(privKey.getEncoded(), "PKCS#8");			
			byte[] data = secret.getEncoded();
			
			
			String pkcs11ConfigSettings = getTokenConfigInfo();			
			Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
			Security.addProvider(pkcs11Provider);

			
		    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", pkcs11Provider.getName());
		    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		    byte[] output = cipher.doFinal(data);
		    
		    cipher.init(Cipher.DECRYPT_MODE, privKey);
		    cipher.doFinal(output);
	}
			    
	 public String savePrivateKey(Key priv) throws GeneralSecurityException {
		 
			    KeyFactory fact = KeyFactory.getInstance("DSA");
			    PKCS8EncodedKeySpec spec = fact.getKeySpec(priv, PKCS8EncodedKeySpec.class);
			    byte[] packed = spec.getEncoded();
			    String key64 = Base64.encodeBase64String(packed);
			    Arrays.fill(packed, (byte) 0);
				return key64;
		}

	 /**
	  * Decodes Base64 PKCS#8 bytes into a DSA private key, then zero-fills the decoded array.
	  */
	 public static PrivateKey loadPrivateKey(String key64) throws GeneralSecurityException {
		 
		 
			    byte[] clear = Base64.decodeBase64(key64);
			    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(clear);
			    KeyFactory fact = KeyFactory.getInstance("DSA");
			    PrivateKey priv = fact.generatePrivate(keySpec);
			    Arrays.fill(clear, (byte) 0);
			    return priv;
	}

		    

	 /**
	  * Sends a POST with an empty body, reads the whole response, and exits the JVM when the
	  * status is 200.
	  */
	 private void sendPostByHttpURLConnection(String url) throws Exception {
		 
		    URL obj = new URL(url);

			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("POST");
			
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches (false);
			con.setAllowUserInteraction(false);
			
			con.setRequestProperty("Content-type", "text/xml; charset=UTF-8");

			// Send post request
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			out.flush();
			out.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

			StringBuffer response = new StringBuffer();

			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}

			int responseCode = con.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				JOptionPane.showMessageDialog(null,"XML file with attached digital signature generated successfully ...");
				System.exit(0);
			}

	 }


	 /**
	  * Builds "<catalina.base>/webapps/apbie/files/" using the platform separator. If the property
	  * is unset, the path starts with "null".
	  */
	 private String InitVariables()
	 	{
	 		String filesepartor = System.getProperty("file.separator");

	 		String contextPath = System.getProperty("catalina.base") + filesepartor + "webapps" + filesepartor + "apbie"  + filesepartor ;
	 		String filesPath = contextPath+ "files"+ filesepartor;

	 		return filesPath;

	 	}

	 public X509Certificate getxCertificate() {
			return xCertificate;
		}

		public void setxCertificate(X509Certificate xCertificate) {
			this.xCertificate = xCertificate;
		}

		public Certificate[] getjSecurityCert() {
			return jSecurityCert;
		}

		public void setjSecurityCert(Certificate[] jSecurityCert) {
			this.jSecurityCert = jSecurityCert;
		}
	 
	 private X509Certificate xCertificate;
	 private Certificate[] jSecurityCert;
	 /**
	  * Set by readeTokenAndSignFile and shared across instances. It is null until a key has been
	  * read.
	  */
	 static Key secreteKey;

	  public static Key getPrivateKey() {
		return secreteKey;
		}

	 // Maps the card reader name prefix to its PKCS#11 driver library
	 String findDriversInstalled( String basePath , String dllReq, JSObject jso)
	 	{
		 
		 	// The lookup key is the first word of the reader name returned by
		 	// detectCradTypeAndGetName. A null key, meaning no card was present, maps to a
		 	// fallback library.
		 	Map<String,String> map = new HashMap<String,String>();
		    map.put("Gemplus", "IDPrimePKCS11.dll");
		    map.put("Gemalto", "IDPrimePKCS11.dll");
		    map.put("FT","eps2003csp11.dll");
			map.put("FS","eps2003csp11.dll");
			map.put("Aladdin", "eTPKCS11.dll");
			map.put("FEITIAN","eps2003csp11v2.dll");
			map.put("feitian","eps2003csp11v2.dll");
			map.put(null,"TRUSTKEYP11_ND_v34.dll");
			map.put("null","TRUSTKEYP11_ND_v34.dll");
			String cardName = detectCradTypeAndGetName();						  

			String dllName = map.get(cardName);
			System.out.println("cardName:::"+cardName);
			System.out.println("dllName:::"+dllName);
			 
			 // An unmapped reader name makes map.get return null, so the path ends in "null" and
			 // dllName is null.
			 File file = new File(basePath+map.get(cardName));

			 // When the driver file is missing, the user is told to install drivers and the page
			 // is messaged. The JVM then exits through finally even if the page call throws.
			 if (!file.exists()){
				 dllName = null;

					JOptionPane.showMessageDialog(null,"Please Install/Update your Digital Signature Drivers");
					try {
						jso.call("message", new String[] {" Please Install Drivers  try again"});
					} finally {
						System.exit(0);
					}
			 }
			// Returns only the file name; the caller prepends the folder.
			return dllName;
			}

}
