/*
 * Tests the core's start and its headless defaults, plus the pkg, verify and bundleOf console
 * commands. Bundles are written whose class paths point at empty jars under a temporary lib
 * folder, through the lib.home system property. Bundle ids follow the order of the bundle list,
 * with the system bundle as 0: big 1, small 2, twice 3, left 4, right 5, top 6, ba 7, bb 11, bc
 * 12, bd 13. The expected command output uses these ids.
 */
package oracle.ide.osgi.it;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * The start (J1), headless (J11), and the commands that rest on it alone: pkg (J5), verify (J6) and
 * bundleOf (J7), on bundles whose class paths name jars of lib.home.
 */
public class StartIT {
  @ClassRule
  public static TemporaryFolder s_folder = new TemporaryFolder();

  private static BundleContext s_context;
  private static File s_lib;

  /**
   * The absolute path of a jar in the lib folder, as the commands print it.
   */
  private static String jar(String name) {
    return new File(s_lib, name).getPath();
  }

  /**
   * For example, classPath("x.jar") gives "Bundle-ClassPath: .,external:$lib.home$/x.jar". Equinox
   * replaces $lib.home$ with the lib.home system property.
   */
  private static String classPath(String... jars) {
    StringBuilder header = new StringBuilder("Bundle-ClassPath: .");
    for (String jar : jars) {
      header.append(",external:$lib.home$/").append(jar);
    }
    return header.toString();
  }

  @BeforeClass
  public static void start() throws Exception {
    s_lib = s_folder.newFolder("lib");
    // The jars are created empty, since the commands only look at names and paths. missing.jar is
    // deliberately never created.
    for (String name : asList("x.jar", "y.jar", "z.jar", "w.jar", "f1.jar", "f2.jar")) {
      new File(s_lib, name).createNewFile();
    }
    File folder = s_folder.newFolder("bundles");
    // The list order fixes the bundle ids the assertions use. top has no jars of its own and
    // reaches w.jar twice, through left and through right.
    List<File> bundles = new ArrayList<File>(asList(
      Equinox.writeBundle(folder, "big", asList(classPath("x.jar", "y.jar"))),
      Equinox.writeBundle(folder, "small", asList(classPath("x.jar"))),
      Equinox.writeBundle(folder, "twice", asList(classPath("z.jar", "z.jar", "missing.jar"))),
      Equinox.writeBundle(folder, "left", asList(classPath("w.jar"))),
      Equinox.writeBundle(folder, "right", asList(classPath("w.jar"))),
      Equinox.writeBundle(folder, "top", asList("Require-Bundle: left,right"))));
    // ba named four times: the three failed installs leave the ids 8 to 10 unused
    for (int i = 0; i < 4; i++) {
      // Each copy goes in its own folder, because writeBundle names the jar after the symbolic
      // name.
      bundles.add(Equinox.writeBundle(s_folder.newFolder("copy" + i), "ba", asList(classPath("f1.jar", "f2.jar"))));
    }
    bundles.add(Equinox.writeBundle(folder, "bb", asList(classPath("f1.jar", "f2.jar"))));
    bundles.add(Equinox.writeBundle(folder, "bc", asList(classPath("f2.jar"))));
    bundles.add(Equinox.writeBundle(folder, "bd", asList(classPath("f1.jar"))));
    // lib.home must be set here, before startup, so the external: class path entries can be
    // resolved.
    s_context = Equinox.start(s_folder.getRoot(), bundles, "lib.home", s_lib.getPath(), "java.awt.headless", "true");
  }

  @AfterClass
  public static void stop() throws Exception {
    Equinox.stop();
  }

  @Test
  public void startRegistersTheCommandsAndKnowsTheFrameworksBundles() throws Exception {
    String help = Equinox.commandProvider().getHelp();
    for (String command : asList("load", "cload", "pkg", "verify", "bundleOf")) {
      assertTrue(help, help.contains("\t" + command + " - "));
    }
    Object registry = Equinox.call(null, "oracle.ide.osgi.Platform", "getBundleRegistry");
    // The bundle registry must list exactly the framework's bundles, in the same order.
    assertEquals(asList(s_context.getBundles()), Equinox.call(registry, null, "getBundles"));
  }

  @Test
  public void headlessTheCoreHasNoUIManagerAndTheDefaultParts() throws Exception {
    // When headless there is no UI manager, and each part the core sets up falls back to the
    // default class named in its log entry.
    assertEquals(null, Equinox.call(null, "oracle.ide.IdeUIManager", "getUIManager"));
    for (String part : asList("UI manager: none", "dock station: oracle.ide.docking.DockStation",
                              "toolbar manager: oracle.ide.controller.ToolbarManager",
                              "editor manager: oracle.ide.editor.EditorManager", "layouts: oracle.ide.layout.Layouts",
                              "main window: oracle.ide.IdeMainWindow")) {
      assertTrue(part, Equinox.findInLog(0, "INFO IDE " + part) >= 0);
    }
  }

  @Test
  public void pkgNamesTheExportingBundles() throws Exception {
    // Only the system bundle, id 0, exports org.osgi.framework. An unknown package prints nothing.
    assertEquals(s_context.getBundle(0) + "\n", Equinox.type("pkg", "org.osgi.framework"));
    assertEquals("", Equinox.type("pkg", "no.such.pkg"));
    assertEquals("Usage: pkg <package id>\n", Equinox.type("pkg"));
  }

  @Test
  public void verifyFindsTheViolationsOfClassPathsAndClassSpaces() throws Exception {
    String classPath = Equinox.type("verify", "cp");
    // twice names z.jar two times and also names missing.jar, which is not on disk.
    assertTrue(classPath, classPath.contains("Jars " + jar("z.jar") + " is listed in bundle twice_1.0.0"));
    assertTrue(classPath, classPath.contains("referenced a file that was missing on disk: " + jar("missing.jar")));
    // small's only jar, x.jar, is also on big's class path, so big is named as sharing it.
    assertTrue(classPath, classPath.contains("Bundle classpath of small_1.0.0 [2] contained jar : [" + jar("x.jar") +
                                             "]. The following bundles contained these jars also on the bundle classpath, [big_1.0.0 [1]]"));
    assertTrue(classPath, classPath.contains("Bundle classpath of big_1.0.0 [1] with bucket index 1 and small_1.0.0 [2] with bucket index 1"));
    // Every pair among ba, bb, bc and bd that shares f1.jar or f2.jar is reported. bc, which has
    // only f2, and bd, which has only f1, share no jar, so that pair is not among the expected
    // ones.
    for (String pair : asList("ba_1.0.0 [7] with bucket index 2 and bb_1.0.0 [11] with bucket index 2",
                              "ba_1.0.0 [7] with bucket index 2 and bc_1.0.0 [12] with bucket index 1",
                              "ba_1.0.0 [7] with bucket index 2 and bd_1.0.0 [13] with bucket index 1",
                              "bb_1.0.0 [11] with bucket index 2 and bc_1.0.0 [12] with bucket index 1",
                              "bb_1.0.0 [11] with bucket index 2 and bd_1.0.0 [13] with bucket index 1")) {
      assertTrue(classPath, classPath.contains("Bundle classpath of " + pair));
    }
    // Without an option, verify prints the same report as verify cp.
    assertEquals(classPath, Equinox.type("verify"));

    // w.jar is reachable from top twice, once through left and once through right, and both paths
    // are printed.
    String classSpace = Equinox.type("verify", "cs", "top");
    assertTrue(classSpace, classSpace.contains("Bundle top_1.0.0 [6] can load jar " + jar("w.jar") +
                                               " in its class space potentially more than once"));
    assertTrue(classSpace, classSpace.contains("top_1.0.0 [6] > left_1.0.0 [4] > " + jar("w.jar")));
    assertTrue(classSpace, classSpace.contains("top_1.0.0 [6] > right_1.0.0 [5] > " + jar("w.jar")));

    // classSpace is accepted as the long form of cs, and small reaches x.jar only once.
    assertTrue(Equinox.type("verify", "classSpace", "small").endsWith("No violations found\n"));
    assertTrue(Equinox.type("verify", "nosuch").startsWith("Unsupported option."));
    assertTrue(Equinox.type("verify", "cs", "nosuch").endsWith("Bundle nosuch not found\n"));
  }

  @Test
  public void bundleOfNamesTheBundlesOfAJar() throws Exception {
    // Looked up by file name alone: x.jar is on the class paths of both big and small.
    String x = Equinox.type("bundleOf", "x.jar");
    assertTrue(x, x.contains(jar("x.jar") + " contained in bundle big_1.0.0 [1] , which has a bucket index of 1"));
    assertTrue(x, x.contains(jar("x.jar") + " contained in bundle small_1.0.0 [2] , which has a bucket index of 1"));
    String f2 = Equinox.type("bundleOf", "f2.jar");
    for (String bundle : asList("ba_1.0.0 [7] , which has a bucket index of 2", "bb_1.0.0 [11] , which has a bucket index of 2",
                                "bc_1.0.0 [12] , which has a bucket index of 1")) {
      assertTrue(f2, f2.contains(jar("f2.jar") + " contained in bundle " + bundle));
    }
    // A bundle's own jar is answered with just its symbolic name.
    assertEquals("top\n", Equinox.type("bundleOf", "top.jar"));
    assertEquals("No bundles expose the file\n", Equinox.type("bundleOf", "q.jar"));
  }
}
