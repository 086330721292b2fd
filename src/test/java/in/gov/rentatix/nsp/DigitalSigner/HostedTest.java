package in.gov.rentatix.nsp.DigitalSigner;

import host.UploadServer;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Permission;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The page's part for the tests: answers each JOptionPane the applets show (recording its message
 * and typing the next of {@link #answers} into its password field), traps System.exit, and keeps
 * what is printed. Also provisions the soft token (stubs/token.sh) and starts the upload server.
 */
abstract class HostedTest {

	static Properties token;
	static KeyStore tokenStore;
	static String uploadURL;
	static File uploaded;

	/**
	 * JUnit makes a new instance per test method, so these start empty in each test and count
	 * across its calls.
	 */
	final List<String> messages = new ArrayList<>();
	final Deque<String> answers = new ArrayDeque<>();
	int exits;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;
	private Timer dialogs;
	private Thread test;

	@BeforeEach
	void hostPage() {
		test = Thread.currentThread();
		// Polls every 100 ms on the event thread, since a modal dialog blocks the test thread that
		// shows it.
		dialogs = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane && waitsInDialog())
					answer((JOptionPane) ((JDialog) window).getContentPane().getComponent(0));
			}
		});
		dialogs.start();
		// Allows every permission but traps System.exit: the exit throws into the applet's code
		// instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exits++;
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		// Kept before setOut so the tee writes to the real stream, not into itself, and leavePage
		// can restore it.
		stdout = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				stdout.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	/** True once the test's thread waits in the dialog's loop: a dialog closed before that leaves Dialog.show waiting for ever. */
	private boolean waitsInDialog() {
		for (StackTraceElement frame : test.getStackTrace())
			if (frame.getClassName().equals("java.awt.WaitDispatchSupport") && frame.getMethodName().equals("enter"))
				return true;
		return false;
	}

	private void answer(JOptionPane pane) {
		Object message = pane.getMessage();
		if (message instanceof Object[]) {
			for (Object part : (Object[]) message) {
				if (part instanceof JLabel)
					messages.add(((JLabel) part).getText());
				if (part instanceof JPasswordField)
					((JPasswordField) part).setText(answers.isEmpty() ? "" : answers.poll());
			}
		} else {
			messages.add(String.valueOf(message));
		}
		// Setting a value closes the dialog JOptionPane made, as a click on OK would.
		pane.setValue(JOptionPane.OK_OPTION);
	}

	@AfterEach
	void leavePage() {
		dialogs.stop();
		System.setSecurityManager(null);
		System.setOut(stdout);
	}

	String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	/** Gives the applet the progress area that signAndStorePdf creates, which can't run on Linux. */
	static void giveProgressArea(Object applet) throws ReflectiveOperationException {
		java.lang.reflect.Field jTa = applet.getClass().getDeclaredField("jTa");
		jTa.setAccessible(true);
		jTa.set(applet, new JTextArea());
	}

	/** Provisions the soft token once a JVM, before any session is open with it, and logs in to it. */
	static void provisionToken() throws Exception {
		// Static, so the token is provisioned once per JVM and shared by every test class.
		if (token != null)
			return;
		token = new Properties();
		try (InputStream in = tokenScript().getInputStream()) {
			token.load(in);
		}
		// A string starting with -- is the config itself, not a file name.
		Provider provider = Security.getProvider("SunPKCS11").configure("--name=TestToken\nlibrary=" + token.getProperty("library") + "\nslot=" + token.getProperty("slot"));
		Security.addProvider(provider);
		tokenStore = KeyStore.getInstance("PKCS11", provider);
		tokenStore.load(null, token.getProperty("pin").toCharArray());
	}

	/** Unlocks the user PIN that three wrong PINs locked. */
	static void unlockToken() throws Exception {
		if (tokenScript("unlock").waitFor() != 0)
			throw new IOException("stubs/token.sh unlock failed");
	}

	private static Process tokenScript(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("stubs/token.sh"));
		command.addAll(List.of(args));
		// stderr goes to the console, so only stdout needs reading for the script not to block.
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** Logs the process out of the token: a PKCS#11 login holds for every session of the process. */
	static void logOut() throws Exception {
		((AuthProvider) tokenStore.getProvider()).logout();
	}

	/** A signer whose page named the soft token, under the provider name given, and the serial given. */
	static DigitalDocumentSigner1 signer(String name, String serial) {
		DigitalDocumentSigner1 applet = new DigitalDocumentSigner1();
		applet.tokenCfgInfo = name + "$" + token.getProperty("library");
		applet.tokenSlNo = serial;
		applet.flag = true;
		return applet;
	}

	static String tokenAlias() throws Exception {
		return tokenStore.aliases().nextElement();
	}

	static void startUploadServer() throws IOException {
		if (uploadURL != null)
			return;
		int port;
		// Port 0 gets a free port; the socket is closed so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		uploaded = Files.createTempDirectory("uploaded").toFile();
		UploadServer.start(port, uploaded);
		uploadURL = "http://127.0.0.1:" + port + "/";
	}
}
