/*
 * Signs one or more PDF files with a key held on a PKCS#11 hardware token, running as a browser
 * applet whose start hook drives the whole flow. signDocument picks a Windows system directory and
 * builds the token library setting, getPassword asks for the PIN, and readeTokenAndSignFile finds
 * the card reader, configures the SunPKCS11 provider, loads the key store and checks the
 * certificate serial against tokenSlNo. signAndStorePdf then queues one MyRunnable per
 * comma-separated name in inputPdf on a single worker thread, and each worker stamps a visible
 * signature on page 1 and writes the copy under a CGG folder. Workers report back through the
 * static signed_count and result, and most paths, including success, end the JVM with System.exit.
 */
package in.gov.rentatix.nsp.DigitalSigner;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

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
import javax.ws.rs.core.UriBuilder;

import netscape.javascript.JSObject;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Temp extends JApplet {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every MyRunnable and read back for the progress text and the final summary; it is
	 * static, so the count is per JVM, not per applet instance.
	 */
	public static AtomicInteger signed_count = new AtomicInteger(0);
	String fileName;
	String actionPath; 
	String mode = "signAndSavePdf";
	String tokenCfgInfo = "eps2003csp11.dll";
	String fileBasePath = "CallApplet";
	String uploadFilePath;
	/**
	 * Comma-separated list of names; each name is appended directly to the base path "C:\\" in
	 * MyRunnable, so entries are paths relative to that drive root.
	 */
	String inputPdf = "Users\\user\\Desktop\\1.pdf";
	String outputPdf = "Users\\user\\Desktop\\";
	/**
	 * Compared with the token certificate's serial number in either decimal or lowercase
	 * hexadecimal form; a mismatch ends the run.
	 */
	String tokenSlNo = "F925D8";
	String currentPath;
	String fileLocationPath = null;
	String applicationId = "FRL201600232_TEMP";
	String formType = "POE";
	String userSerialNo = "5187";
	/**
	 * Created on demand in signDocument but not read anywhere in this class.
	 */
	Vector<String> existsTokens = null;
	
	private JTextArea jTa;   // Swing text
	/**
	 * Set to the token's private key once the key store loads; static, so it outlives the applet
	 * instance.
	 */
	static Key secreteKey;
	boolean flag = true;   // when true, getPassword prompts for the PIN
	/**
	 * Accumulates one line per failed file from the worker thread; an empty string at the end
	 * means every file signed, which picks the success message.
	 */
	static volatile String result = "";
	
	public void init() {		
		System.out.println("Applet Intializing...");
		// Placeholder only; signDocument overwrites currentPath before it is used.
		currentPath = "C:\\Windows";
	}
	  
	public void start() {		
		// The entire signing run, including dialogs and waiting for the workers, happens inside
		// this call, so start does not return until the JVM exits or an error is printed.
		invokeSigner();
	}
	
	public void invokeSigner()
	{
		/*
		 * Runs signDocument inside a privileged block
		 */
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
	     public Object run() {
	    	 signDocument();
	    	 return null; // nothing to return
	     }
	  });
	}

	public void stop() {
	}
	
	public void destroy() {
		
		System.out.println("Applet Destoryed........");
	}
	
	public String getAppletInfo() {
		
		return "DigitalDocumentSigner Applet";
	}
	
	/*
	 * Returns the number of files signed so far
	 */
	public int getSignedCount() {
		return signed_count.get();
	}
	
	/*
	 * Returns the total number of files to be signed
	 */
	public int totalNoOfFilesToBeSigned() 
	{
		if (inputPdf != null && !inputPdf.equals("")) 
		{
			// Counts names, e.g. "a.pdf,b.pdf" gives 2; String.split drops trailing empty pieces,
			// so "a.pdf," also gives 1.
			return inputPdf.split(",").length;			
		}
		return 0;
	}
	
	/**
	 * Method which internally calls the function to sign and store the document 
	 */
	public void signDocument() {
		try
		{
			boolean is64bit = false;
			System.out.println("Found Operating System :"+System.getProperty("os.name"));
			// The ProgramFiles(X86) variable only exists on 64-bit Windows, so its presence is the
			// 64-bit test; on a non-Windows OS is64bit stays false and System32 is chosen.
			if (System.getProperty("os.name").contains("Windows")) {
				String pFilesX86 = System.getenv("ProgramFiles(X86)");
				if(pFilesX86 != null)
				{
					System.out.println("64bit ");
					is64bit = true;
				}
				else
				{
					System.out.println(" 32bit");
					is64bit = false;
				}				
			} 
			if (is64bit) {
				currentPath = "C:\\Windows\\SysWOW64";
			} else {
				currentPath = "C:\\Windows\\System32";
			}
			System.out.println("currentPath:"+currentPath);
			
			if (existsTokens == null) {
				existsTokens = new Vector<String>();
			}
			File indexDir;
			// Makes sure C:\index exists; nothing later in this class reads from it.
			indexDir = new File("C:\\index\\");
			if(!indexDir.exists()) {
				indexDir.mkdirs();
			}
			
			String dllfileName = "eps2003csp11.dll";
			// tokenCfgInfo takes the form name$directory\library; getTokenConfigInfo later splits
			// it at the '$' to get the provider name and the library path.
			String filePath = "SafeNetToken$" + currentPath;
			tokenCfgInfo = filePath + "\\" + dllfileName;
			
			if (dllfileName == null && dllfileName == "") {
				System.out.println("Token Configuration File not found in Your System.Kindly Install Token Driver for Selected Token Type!");
				System.exit(0);
			} else {
				// The library location passed on is always under SysWOW64, independent of the
				// currentPath chosen above.
				fileLocationPath = "C:\\Windows\\SysWOW64"+ "\\"+ dllfileName;
				System.out.println("fileLocation PATH : "+fileLocationPath);
				// The PIN is collected before any token detection, so the user is asked even if no
				// reader is attached.
				String pwd = getPassword();
				readeTokenAndSignFile(pwd);
			}
		}catch(Exception x)
		{
			x.printStackTrace();
		}
	}
	
	/*
	 * To detect the e-token, password used in certificate, slot name, serial number, taking file path and
	 * signing with the certificate.
	 */
	public void readeTokenAndSignFile(String password) {
		try {
			String eTokenName = detectCradTypeAndGetName();
			if (eTokenName == null || eTokenName.isEmpty()) {
				// A fallback name keeps the flow going when no reader reports a card, so the
				// branch at the else below is not reached with this value.
				eTokenName = "TrustKey";
			}
			System.out.println("E-TokenName: " + eTokenName);
			if (eTokenName != null && !eTokenName.isEmpty()) {
				
				System.out.println("fileLocationPath >>>> "+fileLocationPath);
				String pkcs11ConfigSettings = getTokenConfigInfo(eTokenName,fileLocationPath);
				if (pkcs11ConfigSettings != null && !pkcs11ConfigSettings.isEmpty()) {
					// configure takes the settings inline because of the leading "--"; the
					// resulting provider is registered globally before the key store is created
					// from it.
					Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
					
					Security.addProvider(pkcs11Provider);
					KeyStore ks = KeyStore.getInstance("PKCS11", pkcs11Provider);
					boolean flag = true;
					// Allows three attempts, i = 0, 1, 2: a failed load at 0 or 1 shows a re-entry
					// dialog and retries with the new PIN, and a failure at 2 ends the JVM.
					for (int i = 0; i <= 2; i++) {
						flag = true;
						try {
							// The PKCS11 key store needs no stream; the PIN logs into the token,
							// and a wrong PIN surfaces as an IOException.
							ks.load(null, password.toCharArray());
						} catch (IOException ioException) {
							flag = false;
						}
						if (flag == true) {
							break;
						} else {
							if (i != 2) {
									JLabel label = new JLabel(
											"Entered Password Wrong!..Please Re enter your password:");
									JPasswordField jpf = new JPasswordField();
									JOptionPane.showConfirmDialog(null,new Object[] { label, jpf }, "Password:",JOptionPane.OK_CANCEL_OPTION);
									char[] value = jpf.getPassword();
									password = new String(value);
							} else {
								System.out.println("password, that you are entering is incorrect..!");
								System.exit(0);
							}
						}
					}
					if (!flag) {
						JSObject jso = JSObject.getWindow(this);
						try{
							// Calls the page's invPasswords JavaScript function; the finally block
							// exits the JVM even if that call throws.
							jso.call("invPasswords", null); 
						}
						finally{
							System.exit(0);
						}						
					}					
					
					Enumeration<String> aliases = ks.aliases();
					if (!aliases.hasMoreElements()) {
						System.out.println("No keys found for digital signing! Contact admin");
						System.exit(0);
					}
			
					// Only the first alias is used, so a token holding several keys signs with
					// whichever the provider lists first.
					String idAlias = aliases.nextElement();
					X509Certificate cer = (X509Certificate) ks.getCertificate(idAlias);
					System.out.println("Token serail number  ----"+ cer.getSerialNumber());
					// Accepts either serial form, e.g. a serial of 255 matches tokenSlNo "255" or
					// "ff".
					if (!tokenSlNo.equals(cer.getSerialNumber().toString())&& !( tokenSlNo.equals(cer.getSerialNumber().toString(16)))) {
						System.out.println("Registered Token and plugged in Token Not Matched ");
						try{
							JSObject jso = JSObject.getWindow(this);
							// Tells the page through its tokenNotMapped function, then the finally
							// block exits regardless of the call's outcome.
							jso.call("tokenNotMapped", new String[]{""}); 
						}
						finally{
							System.exit(0);
						}
					}
					// The same PIN that opened the key store is reused as the key password.
					Key privateKey = ks.getKey(idAlias, password.toCharArray());
					Certificate[] chain = ks.getCertificateChain(idAlias);
										
					secreteKey = privateKey;
					signAndStorePdf(privateKey, cer, chain);					
				} else {
					System.out.println("No token details found for digital signing!Contact admin");
					System.exit(0);
				}
			} else {
				System.out.println("No token found for digital signing!Please insert token and try again");
				System.exit(0);
			}	
			
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/*
	 * Signing and saving the document (PDF) for the given parameters
	 */
	private void signAndStorePdf(Key privateKey, X509Certificate cer,Certificate[] chain) {
	    // Adds a panel and a text area to the applet; the text area is what setThreadText updates
	    // with the "signed / total" progress.
	    final Container con = getContentPane();
	 
	    final JPanel north = new JPanel();
	    con.add(north, "North");
	 
	    jTa = new JTextArea(100, 80);
	    jTa.setSize(300,1);
	    jTa.setLineWrap(true);
	    jTa.setCaretPosition(jTa.getText().length());
	    con.add(jTa);

		/* Declare an executor */
	    ExecutorService executor = Executors.newFixedThreadPool(1);
		/* Base path the input files are read from */
		String serverURLPath = "C:\\";
		long startTime = System.currentTimeMillis();
		try 
		{
			// Default target folder, replaced below by the first root whose type description
			// contains "disk".
			String folderPath = "C:\\CGG";
			File file = new File(folderPath);
			FileSystemView fsv = FileSystemView.getFileSystemView();
			File[] paths = File.listRoots();

			boolean flag = false;
			for (File path : paths) 
			{
				// On Windows, local drives describe themselves as a kind of disk, so the first
				// such root wins and the loop breaks; the flag only diverts to the next root when
				// building the File throws.
				if (String.valueOf(fsv.getSystemTypeDescription(path)).toLowerCase().indexOf("disk") != -1) 
				{
					folderPath = path.getAbsolutePath() + "\\CGG";
					try 
					{
						file = new File(folderPath.replace("/", "\\"));
					}
					catch (Exception exception) 
					{
						flag = true;
						System.out.println("Exception while selecting FileSystem to store temporary file ");
						exception.printStackTrace();
					}
					if (flag) 
					{
						flag = false;
						continue;
					}
					break;
				}
			}

			if (!file.exists()) {
				if (file.mkdirs()) {
					System.out.println("Directory is created!");
				} else {
					System.out.println("Failed to create directory!");
				}
			}			
			
			String[] inputFiles = inputPdf.split(",");			
			for (int i = 0; i < inputFiles.length; i++) 
			{					
				
				// The pool has one thread, so files are signed one after another in list order;
				// this also keeps the updates to result and the progress text sequential.
				Runnable worker = new MyRunnable(this, privateKey, cer, chain, serverURLPath, folderPath, inputFiles[i], outputPdf, applicationId, formType, userSerialNo);
				executor.execute(worker);
			}
			/* Shutdown the executor */
			executor.shutdown();
			/* Wait for all threads to finish */
			while (!executor.isTerminated()) {
			}
			System.out.println("\nFinished all threads Execution");
			long endTime = System.currentTimeMillis();
			// Duration is whole minutes by integer division, e.g. 150000 ms gives 150 s and then 2
			// minutes; any entry in result switches to the failure text listing those names.
			String tempMessage = (result.equals("")) ? "Certificates Digitally Signed. \n\n "+ signed_count.get()+ " Files were signed in "+ (((endTime-startTime)/1000)/60)+ " minutes.": "Certificates Digitally Signing failed. \n\n  The following ACK numbers were not digitally signed : \n" + result;
			
			System.out.println(tempMessage);
			System.out.println("signed successfully");
			// Ends the JVM after the summary is printed, so nothing after the run, such as applet
			// stop, gets a chance to run.
			System.exit(0);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Error occured while updating signed file! Contact admin");
		}
	}
	
	/**
	 * Signs a single PDF with the key and chain handed over by the applet and records its outcome
	 * in the outer class's static counters.
	 */
	public static class MyRunnable implements Runnable 
	{
		Key privateKey;
		X509Certificate cer;
		Certificate[] chain;
		Map<String, String> subjectMap = new HashMap<>();
		String serverURLPath, folderPath, fileName;
		Temp main;
	    String uploadToServerPath;
	    String applicationId;
	    String formType;
	    String userSerialNo;

		MyRunnable(Temp main, Key privateKey, X509Certificate cer,Certificate[] chain, String serverURLPath, String folderPath, String fileName, String uploadToServerPath, String tmpApplicationId, String tmpFormType, String userSerialNo) 
		{
			this.main = main;
			this.privateKey = privateKey;
			this.cer = cer;
			this.chain = chain;
			this.serverURLPath = serverURLPath;
			this.folderPath = folderPath;
			this.fileName = fileName;
	        this.uploadToServerPath = uploadToServerPath;
	        this.applicationId  = tmpApplicationId;
	        this.formType  = tmpFormType;
	        this.userSerialNo  = userSerialNo;
		}

		public void run() 
		{
			try 
			{
				// Creating a PdfReader
				PdfReader	reader = new PdfReader(serverURLPath + fileName);
				// The signed copy is written under folderPath

		        File LOCAL_STORAGE_FULL_PATH = new File(folderPath + "\\" + fileName);
		        // Creates any subfolders named in fileName, e.g. "sub\\a.pdf" needs folderPath\sub
		        // before the output stream can open.
		        File FOLDER_ONLY_PATH = new File(LOCAL_STORAGE_FULL_PATH.getParent());

		        if(!FOLDER_ONLY_PATH.exists())
		        {
		            FOLDER_ONLY_PATH.mkdirs();
		        }
								
				FileOutputStream fout = new FileOutputStream(folderPath+"\\"+fileName);
			    // The NUL version character keeps the source PDF's version in the signed copy.
			    PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
			    PdfSignatureAppearance sap = stp.getSignatureAppearance();
				
			    // No CRL is passed; WINCER_SIGNED selects the PKCS#7 signed-data form of the
			    // signature.
			    sap.setCrypto((PrivateKey) privateKey, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
			    Rectangle cropBox = reader.getCropBox(1);  // page 1; length and width are in PDF units "points", 1 unit equals 1/72 of an inch
				System.out.println(cropBox.top() +" - "+cropBox.right() +" - "+cropBox.left()+" - "+cropBox.bottom());
				// For pages under 1000 points in both directions the signature box is fixed;
				// otherwise it is derived from the page, e.g. right 1200 and top 1600 give right
				// 1000, left 1140, top 400 and bottom 240.
				if(cropBox.right() < 1000  &&  cropBox.top() < 1000)
				{					
					cropBox.setTop(180); //Top right for predefined dimensions
				    cropBox.setRight(650); //Top Right for pre defined dimesnsions
				    cropBox.setBottom(230); // Bottom left Y for predefined dimensions
				    cropBox.setLeft(420);   //Bottom left X for predefined dimensions
				}
				else
				{
					float right = cropBox.right();
					float top = cropBox.top();
					cropBox.setRight(right - (right/6f));
					cropBox.setLeft(right - (right/20f));
					cropBox.setTop(top / 4f);
					cropBox.setBottom(right / 5f);
				}
				
				System.out.println(cropBox.top() +" - "+cropBox.right() +" - "+cropBox.left()+" - "+cropBox.bottom());
				
				// Places the box on page 1 and lets the library pick the field name by passing
				// null.
				sap.setVisibleSignature(cropBox, 1, null);

				sap.setSignDate(new GregorianCalendar());
			   
			    
			    Principal subjectDtls = cer.getSubjectDN();
			    String strSubjDtls = subjectDtls.toString();
			    // Splits the subject DN into attribute pairs, e.g. "CN=Name, O=Org" maps CN to
			    // "Name" and O to "Org"; keys are trimmed, values are kept as split, and pieces
			    // without '=' are skipped.
			    String subjectArr[] = strSubjDtls.split(",");
			    if(subjectArr.length > 0)
			    {
			    	for (int s = 0;s<subjectArr.length; s++) {
			    		String[] subDtlsArr = subjectArr[s].split("=");
			    		if (subDtlsArr.length > 1) 
			    		{
			    			subjectMap.put(subDtlsArr[0].trim(), subDtlsArr[1]);
			            }
					}
			    }
			    
			    // Attributes missing from the subject appear as the word null in the visible text.
			    sap.setLayer2Text("Signed On "+ new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + " \n  By " + subjectMap.get("CN")+ ", \n ("+subjectMap.get("O")+"), \n " + subjectMap.get("ST") + ", \n " + subjectMap.get("OID.2.5.4.17") );
			    		  				
				stp.close();
			    // Only reached after stp.close writes the file, so the count reflects completed
			    // outputs.
			    signed_count.getAndIncrement();
				main.setThreadText(signed_count.get() +" / "+  main.totalNoOfFilesToBeSigned() );
			}	
			catch (IOException e) 
			{
				e.printStackTrace();
				// Records the file name for the final summary instead of stopping; the remaining
				// queued files still run.
				result = result + fileName + " - IO Exception\n";
				System.out.println(result);
			}			
			catch (Exception e) 
			{
				e.printStackTrace();
				result = result + fileName + " - Failed\n";
				System.out.println(result);
			}
		}		
	}

	/*
	 * Method to detect and return the e-token. Returns string format of token.
	 */
	public String detectCradTypeAndGetName() {
		String tokenName = null;
		try {
			
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = factory.terminals().list();

			for (CardTerminal terminal : terminals) {
				if (terminal.isCardPresent()) {
					String name = terminal.getName();
					// Keeps the first word of the reader name, e.g. "Reader X 0" gives "Reader";
					// if several readers hold cards, the last one listed wins, and null is
					// returned when none do or listing fails.
					tokenName = name.split(" ")[0];
					// trim the empty spaces if any
					tokenName = tokenName.trim();
				}
			}
		} catch (CardException ex) {
			ex.printStackTrace();
		}
		return tokenName;

	}

	/*
	 * Method to get the password. Returns Password as a string.
	 */
	public String getPassword() {
		String pwd = null;
		if (flag) {
			JLabel label = new JLabel("Please enter your password:");
			JPasswordField jpf = new JPasswordField();
			JOptionPane.showConfirmDialog(null, new Object[] { label, jpf },"Password:", JOptionPane.OK_CANCEL_OPTION);
			char[] value = jpf.getPassword();
			pwd = new String(value);

			// An empty entry, including a cancelled dialog, prompts again by calling this method
			// recursively until something is typed.
			if (pwd == null || pwd.equals("") && !pwd.equals("password")) {
				System.out.println("Enter valid Password!");
				pwd = getPassword();
			}

		}
		return pwd;
	}

	private static URI getBaseURI() {
		return UriBuilder.fromUri("http://203.0.113.10:8081/HCPEODB/uploadCertificates").build("");
	}

	/**
	 * Synchronized so progress updates from worker threads replace the text one at a time.
	 */
	public synchronized void setThreadText(String s) {
		// replace the text on top of the panel
		jTa.setText(s);
	}

	/*
	 * Method to find out and return the token configuration information of the
	 * token plugged-in
	 */
	public String getTokenConfigInfo(String pkcs11ID, String libraryPath) {
		String pkcs11ConfigSettings = null;
		// Both arguments are overwritten from tokenCfgInfo, e.g. "name$C:\\dir\\lib.dll" gives
		// name "name" and library "C:\\dir\\lib.dll"; tokenCfgInfo must contain a '$'.
		pkcs11ID =tokenCfgInfo.substring(0, tokenCfgInfo.indexOf('$'));
		libraryPath = tokenCfgInfo.substring(tokenCfgInfo.indexOf('$') + 1);
		long slot = getSlotWithToken(libraryPath);
		// No slot found falls back to slot 0, so the provider is still configured and any problem
		// surfaces when the key store loads.
		if (slot == -1) {
			slot = 0;
		}
		pkcs11ConfigSettings = "name=" + pkcs11ID + "\n" + "library=" + libraryPath
				+ "\n" + "slot=" + slot;

		return pkcs11ConfigSettings;
	}

	/*
	 * Returns the slot number where the token (generalized) is plugged-in
	 */
	public long getSlotWithToken(String libraryPath) {
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		String functionList = "C_GetFunctionList";
		System.out.println(">>>>>>>>initArgs>>>>>  "+initArgs);
		initArgs.flags = 0;
		PKCS11 tmpPKCS11 = null;
		long[] slotList = null;
		long slotID = -1;
		try {				
				System.out.println("libraryPath : "+libraryPath+"  >>>functionList :"+functionList);
				// The first attempt initializes the library with zeroed flags; a PKCS11Exception
				// leads to a second attempt with no arguments and the final flag set to true.
				tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, false);
			} catch (IOException e) {
				e.printStackTrace();
				
			}catch (PKCS11Exception e) {
				// retry without initialization arguments
				try 
				{				
					initArgs = null;
					tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, true);
				} catch (IOException ex) 
				{
					ex.printStackTrace();
				}
				catch (PKCS11Exception ex) 
				{
					ex.printStackTrace();
					
				}				
			}
			
			try 
			{
				// With true, only slots that currently hold a token are listed; the loop keeps the
				// last one, and the result stays -1 when the list is empty.
				slotList = tmpPKCS11.C_GetSlotList(true);
				for (long slot : slotList) 
				{
					slotID = slot;
				}
	
			} catch (PKCS11Exception ex) 
			{
				ex.printStackTrace();
			} catch (Throwable e) 
			{
				e.printStackTrace();
			}
		return slotID;
	}

	/**
	 * Looks up the driver DLL for the detected token and checks that it is
	 * installed under basePath; exits if it is missing.
	 */
	String findDriversInstalled(String basePath, String dllReq, JSObject jso) {
		String dllName = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("Gemplus", "IDPrimePKCS11.dll");
		map.put("Gemalto", "IDPrimePKCS11.dll");
		map.put("FT", "eps2003csp11.dll");
		map.put("FS", "eps2003csp11.dll");
		map.put("Aladdin", "eTPKCS11.dll");
		map.put("FEITIAN", "eps2003csp11v2.dll");
		map.put("feitian", "eps2003csp11v2.dll");
		// Entries for both a null key and the text "null" send the no-card case to the same
		// library.
		map.put(null, "TRUSTKEYP11_ND_v34.dll");
		map.put("null", "TRUSTKEYP11_ND_v34.dll");
		// find Token Card Name
		String cardName = detectCradTypeAndGetName();
		dllName = map.get(cardName);
		System.out.println("cardName:::" + cardName);
		System.out.println("dllName:::" + dllName);
		// check if this toke contains setup installed
		File file = new File(basePath + map.get(cardName));
		if (!file.exists()) {
			dllName = null;
			JOptionPane.showMessageDialog(null,"Please Install/Update your Digital Signature Drivers");
			try {
				// Tells the page through its message function; the finally block exits even if
				// that call fails.
				jso.call("message", new String[]{" Please Install Drivers  try again"});
			} 
			finally{
				System.exit(0);
			}
		}
		return dllName;
	}
}
