package com.fendanex.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.fendanex.GetPython;
import com.fendanex.Javacall;
import com.fendanex.StWebTools;

/**
 * Stand-in for the host program: reads one command a line from standard input, as the host's
 * command window does, calls the entry point and prints what comes back.
 */
public class Host {
	public static void main(String[] argv) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty())
				continue;
			try {
				run(w);
			} catch (InvocationTargetException e) {
				System.err.println("error: " + e.getCause());
			} catch (Exception e) {
				System.err.println("error: " + e);
			}
		}
	}

	private static void run(String[] w) throws Exception {
		switch (w[0]) {
		case "python":
			String res = GetPython.getPython(w[1]);
			System.out.println(res.isEmpty() ? "no usable Python found at " + w[1] : res);
			break;
		case "javacall":
			System.out.println(Javacall.load(w[1], w[2], w[3], File.pathSeparator,
					Arrays.copyOfRange(w, 4, w.length)));
			break;
		case "classpath":
			System.out.println(Javacall.getLastClasspath());
			break;
		case "discard":
			Javacall.discard();
			break;
		case "copy":
			// The class is package-private: the host reaches it through JNI, the example through
			// reflection.
			System.out.println(call(Class.forName("com.fendanex.StUrlExtender")
					.getMethod("saveToFile", String.class, String.class), w[1], w[2]));
			break;
		case "webget":
			System.out.println(call(StWebTools.class.getDeclaredMethod("doBackgroundDownload",
					String[].class), (Object) new String[] {w[1], w[2]}));
			break;
		case "agent":
			System.out.println(StWebTools.getAgentString());
			break;
		default:
			System.err.println("error: unknown command " + w[0]);
		}
	}

	private static Object call(Method m, Object... args) throws Exception {
		m.setAccessible(true);
		return m.invoke(null, args);
	}
}
