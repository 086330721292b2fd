/*
 * Stand-in for the web page and its Java Plug-in that host the applets. Gives the applet named on
 * the command line (DigitalDocumentSigner1 or Temp) the page's <param>s from a properties file,
 * with the file's folder as code and document base, shows it in a window, calls init() and start(),
 * and for DigitalDocumentSigner1 then invokeSigner(), as the page's script does.
 * Usage: Page <applet class> <page properties file>
 */
package host;

import in.gov.rentatix.nsp.DigitalSigner.DigitalDocumentSigner1;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class Page implements AppletStub {

	private final Properties params = new Properties();
	private final URL base;

	public Page(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			params.load(in);
		}
		base = file.getAbsoluteFile().getParentFile().toURI().toURL();
	}

	public static void main(String[] args) throws Exception {
		JApplet applet = (JApplet) Class.forName("in.gov.rentatix.nsp.DigitalSigner." + args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(new Page(new File(args[1])));
		JFrame frame = new JFrame(applet.getAppletInfo());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(applet);
		frame.setSize(640, 480);
		frame.setVisible(true);
		applet.init();
		applet.start();
		if (applet instanceof DigitalDocumentSigner1)
			((DigitalDocumentSigner1) applet).invokeSigner();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return params.getProperty(name);
	}

	/**
	 * Gives null, unlike the Java Plug-in, which gives the applet its page's context.
	 */
	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
