/*
 * Loads a class from a list of class paths and calls its public static int method taking a String
 * array, returning that int. Each class name gets its own URLClassLoader, created on first load
 * and reused later, so a repeated load of the same class keeps the loader, and classes, from its
 * first classpath. discard disposes every open AWT window unless the console global equals
 * "console", then closes and drops all cached loaders. The classpaths and separator of the latest
 * load are kept so getLastClasspath can rebuild the path string.
 */
package com.fendanex;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * class Javacall
 * <p>
 * Java plugin loader
 * This function load java plugin by using jclass args.
 *
 */
public class Javacall {
    /**
     * List of class paths for java plugins.
     */
    static URL[] classpaths;
    /**
     * Cached class loaders for Java plugins, by class name.
     */
    static HashMap<String, URLClassLoader> loadersCache = new HashMap<>();
    /**
     * Separator from the latest load call; getLastClasspath joins paths with it.
     */
    static String pathSeparator = ";";

    /**
     * Reset loadersCache and close open Window.
     */
    public static void discard() {
        closeAllWindow();
        clearCache();
    }

    /**
     * Clear loaderCache
     */
    private static void clearCache() {
        // Each loader is closed before removal so its opened jar files are released; a close
        // failure is only logged and the entry is still removed.
        Iterator<Map.Entry<String, URLClassLoader>> it =
                loadersCache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, URLClassLoader> pair = it.next();
            try {
                pair.getValue().close();
            } catch (IOException e) {
                SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
            }
            it.remove();
        }
        // Makes getLastClasspath return an empty string until the next load.
        classpaths = null;
    }

    /**
     * close all windows for java plugins.
     */
    private static void closeAllWindow() {
        if (Macro.getGlobal("console", 5).equals("console"))
            return;
        // Disposal runs later on the event dispatch thread and covers every window in the JVM, not
        // only plugin windows.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                Window w[] = Window.getWindows();
                for (int i = 0; i < w.length; i++)
                    w[i].dispose();
            }
        });
    }

    /**
     * create URLClassLoader for Java plugins and load java plugin.
     */
    public static int load(String classSpec, String method, String clspath, String pathSeparator, String[] args)
            throws Exception {
        Javacall.pathSeparator = pathSeparator;
        List<URL> u = new ArrayList<URL>();
        URL[] urls = null;
        int result = 0;
        // split treats the separator as a regular expression, so a separator with regex meaning
        // would need escaping.
        String[] paths = clspath.split(pathSeparator);
        try {
            for (String path : paths) {
                File f = new File(path);
                f = f.getCanonicalFile();
                // A path missing as given is retried relative to the working directory, and the
                // retried path is added even if it is missing too.
                if (!f.exists()) {
                    String cwd = SFIToolkit.getWorkingDir();
                    f = new File(cwd + File.separator + path);
                }
                u.add(f.getCanonicalFile().toURI().toURL());
            }
            urls = u.toArray(new URL[u.size()]);
            result = load(classSpec, method, urls, args);
        } catch (MalformedURLException e) {
            SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
        }
        return result;
    }

    /**
     * load java plugin by classspec and argument.
     */
    private static int load(String classSpec, String method, URL[] classpaths, String[] args) throws Exception {
        Javacall.classpaths = classpaths;
        if (SFIToolkit.errorDebug("")) {
            SFIToolkit.displayln("Classpaths:");
            for (URL url : classpaths) {
                SFIToolkit.displayln("{p 4 4 2}" + url.toString() + "{p_end}");
            }
        }

        URLClassLoader urlLoader = loadersCache.get(classSpec);
        int result = 0;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            if (urlLoader == null) {
                urlLoader = new URLClassLoader(classpaths);
                loadersCache.put(classSpec, urlLoader);
            }
            // The plugin runs with its loader as context class loader; the finally block restores
            // the caller's loader even if loading or invocation throws.
            Thread.currentThread().setContextClassLoader(urlLoader);
            Class<?> cls = urlLoader.loadClass(classSpec);
            // getMethod finds only public methods; failed static and int-return checks are also
            // thrown as NoSuchMethodException.
            Method m = cls.getMethod(method, String[].class);
            int modifiers = m.getModifiers();
            if (!Modifier.isStatic(modifiers))
                throw new NoSuchMethodException(method + " : not static");
            if (!m.getReturnType().equals(int.class))
                throw new NoSuchMethodException(method + " : return type mismatch");
            // Wrapping args makes invoke pass it as the one String[] argument instead of spreading
            // it as varargs.
            Object[] param = {args};
            result = (Integer) m.invoke(null, param);
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
        return result;
    }

    public static String getLastClasspath() {
        String clspath = "";
        String sep = "";
        if (classpaths == null) return "";
        for (URL url : classpaths) {
            clspath += sep;
            try {
                // File URLs become plain paths; a URL that cannot become a URI is added as its
                // text.
                clspath += new File(url.toURI()).getPath();
            } catch (URISyntaxException e) {
                clspath += url.toString();
            }
            sep = pathSeparator;
        }
        return clspath;
    }
}
