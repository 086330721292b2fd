/*
 * Stand-in for the browser Java Plug-in's LiveConnect class (plugin.jar), which no registry
 * serves: the page's window, whose JavaScript calls are printed as the page would receive them.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

	private static final JSObject window = new JSObject();

	public static JSObject getWindow(Applet applet) {
		return window;
	}

	public Object call(String methodName, Object[] args) {
		System.out.println("window." + methodName + "(" + Arrays.toString(args) + ")");
		return null;
	}
}
