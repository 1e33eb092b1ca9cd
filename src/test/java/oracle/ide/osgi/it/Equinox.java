/*
 * Starts an Equinox framework inside the test JVM and gives the tests a few helpers on top of it.
 * The helpers reach the running bundles by reflection, write small bundle jars, and run console
 * commands without a console. start stores the system bundle context in a static field, and
 * bundle, commandProvider and type all read it, so start must run first. Every log record in the
 * JVM is collected into LOG, which tests search from a saved position so that entries left by
 * earlier tests are skipped.
 */
package oracle.ide.osgi.it;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Starts Equinox in the test's JVM the way run.sh does, with the run configuration of run/config.ini
 * and the given bundles installed first; writes bundles; types console commands; keeps the log.
 */
final class Equinox {
  /**
   * Serves as both osgi.syspath and osgi.install.area. It is made absolute so that both stay
   * correct whatever the working directory is.
   */
  static final File RUN = new File("target/run").getAbsoluteFile();
  /**
   * Shared by every test in the JVM and only grows. Reads and writes synchronize on the list
   * itself, because records can be published from framework threads.
   */
  static final List<String> LOG = new ArrayList<String>();

  /**
   * Set by start and read by bundle and commandProvider. Calling those before start throws
   * NullPointerException.
   */
  private static BundleContext s_context;

  private Equinox() {
  }

  /**
   * Starts the framework with the given properties (name, value, ...) and bundles.
   */
  static BundleContext start(File workFolder, List<File> bundles, String... properties) throws Exception {
    // The handler goes on the root logger, so it sees records from every logger that passes them
    // up.
    Logger.getLogger("").addHandler(new Handler() {
      public void publish(LogRecord record) {
        synchronized (LOG) {
          // Keeps the level name, a space and the raw message, so a test looks for text like
          // "SEVERE Extension broken did not resolve properly".
          LOG.add(record.getLevel() + " " + record.getMessage());
        }
      }

      public void flush() {
      }

      public void close() {
      }
    });
    Properties config = new Properties();
    // A relative path, so the file is read from the directory the tests run in.
    try (InputStream in = new FileInputStream("run/config.ini")) {
      config.load(in);
    }
    // Each test bundle is followed by ", ", so two bundles p and q give "reference:file:/…/p.jar,
    // reference:file:/…/q.jar, " in front of the configured list.
    StringBuilder osgiBundles = new StringBuilder();
    for (File bundle : bundles) {
      // A reference:file: location makes Equinox use the jar where it lies instead of copying it.
      osgiBundles.append("reference:file:").append(bundle.getAbsolutePath()).append(", ");
    }
    config.setProperty("osgi.bundles", osgiBundles + config.getProperty("osgi.bundles"));
    config.setProperty("osgi.syspath", RUN.getPath());
    config.setProperty("osgi.install.area", RUN.toURI().toString());
    // Each test class passes its own temporary folder, so configuration areas are never shared,
    // and osgi.clean discards any cached state at startup.
    config.setProperty("osgi.configuration.area", new File(workFolder, "configuration").toURI().toString());
    config.setProperty("osgi.clean", "true");
    config.setProperty("osgi.java.profile", EclipseStarter.class.getResource("/JavaSE-1.8.profile").toString());
    // The varargs are read as name, value pairs and become system properties, not framework
    // properties. For example, "lib.home", path sets lib.home, and an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < properties.length; i += 2) {
      System.setProperty(properties[i], properties[i + 1]);
    }
    // setInitialProperties takes a Map, so the Properties are copied over name by name.
    Map<String, String> initial = new HashMap<String, String>();
    for (String name : config.stringPropertyNames()) {
      initial.put(name, config.getProperty(name));
    }
    EclipseStarter.setInitialProperties(initial);
    s_context = EclipseStarter.startup(new String[0], null);
    return s_context;
  }

  /**
   * @return the first log entry from the given one on that holds the text, or -1
   */
  static int findInLog(int from, String text) {
    // Scans from index from to the current end while holding the lock, so entries added during the
    // scan either are seen or come after it.
    synchronized (LOG) {
      for (int i = from; i < LOG.size(); i++) {
        if (LOG.get(i).contains(text)) {
          return i;
        }
      }
    }
    return -1;
  }

  static void stop() throws Exception {
    EclipseStarter.shutdown();
  }

  static Bundle bundle(String symbolicName) {
    // A linear search that returns the first bundle with that symbolic name.
    for (Bundle bundle : s_context.getBundles()) {
      if (bundle.getSymbolicName().equals(symbolicName)) {
        return bundle;
      }
    }
    return null;
  }

  /**
   * Calls the public static method of a class of oracle.ide.osgi, or, with a target, its method.
   */
  static Object call(Object target, String className, String method, Object... args) throws Exception {
    // With a target, className is ignored and the target's own class is searched. Without one, the
    // class is loaded through the oracle.ide.osgi bundle, so the call reaches the framework's copy
    // and not one on the test class path.
    Class<?> clazz = target != null ? target.getClass() : bundle("oracle.ide.osgi").loadClass(className);
    // getMethods lists only public methods, inherited ones included. The first one whose name and
    // argument count match is used, so overloads with the same arity are not told apart.
    for (Method m : clazz.getMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        // Needed when the public method is declared on a class that is not itself public.
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  /**
   * Writes a bundle jar of the given manifest headers (name: value) and entries (path, content, ...).
   */
  static File writeBundle(File folder, String symbolicName, List<String> headers, Object... entries) throws IOException {
    // Every written bundle has version 1.0.0, which is why bundles show up as names like big_1.0.0
    // in command output.
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.putValue("Bundle-ManifestVersion", "2");
    main.putValue("Bundle-SymbolicName", symbolicName);
    main.putValue("Bundle-Version", "1.0.0");
    for (String header : headers) {
      // Splits at the first colon and trims the value. "Require-Bundle:
      // a,org.eclipse.equinox.common" gives the header Require-Bundle with value
      // "a,org.eclipse.equinox.common".
      main.putValue(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
    }
    // The jar is named after the symbolic name, so writing the same name twice into one folder
    // replaces the earlier jar.
    File jar = new File(folder, symbolicName + ".jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new JarEntry((String)entries[i]));
        Object content = entries[i + 1];
        // Each entry content is either raw bytes, as from classEntry, or text written as UTF-8.
        out.write(content instanceof byte[] ? (byte[])content : ((String)content).getBytes("UTF-8"));
      }
    }
    return jar;
  }

  /**
   * @return the path and bytes of the class file of a class of the tests, as bundle entries
   */
  static Object[] classEntry(Class<?> clazz) throws Exception {
    // The class file is read from the compiled test classes, so the classes must be built before
    // the bundle is written.
    String path = clazz.getName().replace('.', '/') + ".class";
    return new Object[] { path, Files.readAllBytes(new File("target/test-classes", path).toPath()) };
  }

  /**
   * @return the command provider that oracle.ide.osgi registered
   */
  static CommandProvider commandProvider() throws Exception {
    // Only the provider registered by oracle.ide.osgi counts, even when other bundles register
    // command providers too.
    for (ServiceReference<?> reference : s_context.getServiceReferences(CommandProvider.class.getName(), null)) {
      if (reference.getBundle().getSymbolicName().equals("oracle.ide.osgi")) {
        return (CommandProvider)s_context.getService(reference);
      }
    }
    return null;
  }

  /**
   * Types a command of the registered command provider, as the console does.
   *
   * @return what the command printed
   */
  static String type(String command, String... arguments) throws Exception {
    CommandProvider provider = commandProvider();
    Interpreter interpreter = new Interpreter(arguments);
    // A command name maps to the provider's public method "_" plus that name, which takes a
    // CommandInterpreter. An unknown command throws NoSuchMethodException.
    provider.getClass().getMethod("_" + command, CommandInterpreter.class).invoke(provider, interpreter);
    return interpreter.m_out.toString();
  }

  /**
   * Stands in for the console: arguments are handed out in the order given, and everything printed
   * is collected for type to return.
   */
  private static final class Interpreter implements CommandInterpreter {
    private final LinkedList<String> m_arguments;
    private final StringBuilder m_out = new StringBuilder();

    private Interpreter(String[] arguments) {
      m_arguments = new LinkedList<String>(Arrays.asList(arguments));
    }

    public String nextArgument() {
      // poll returns null once the arguments are used up, which is how a command notices that one
      // is missing and prints its usage.
      return m_arguments.poll();
    }

    public Object execute(String cmd) {
      throw new UnsupportedOperationException(cmd);
    }

    public void print(Object o) {
      m_out.append(o);
    }

    public void println() {
      m_out.append('\n');
    }

    public void println(Object o) {
      m_out.append(o).append('\n');
    }

    public void printStackTrace(Throwable t) {
      m_out.append(t).append('\n');
    }

    /**
     * Prints the title directly followed by the dictionary's toString and a newline.
     */
    public void printDictionary(Dictionary dic, String title) {
      m_out.append(title).append(dic).append('\n');
    }

    public void printBundleResource(Bundle bundle, String resource) {
      m_out.append(resource).append('\n');
    }
  }
}
