/*
 * Tests that bundles carrying META-INF/extension.xml become extensions of the IDE registry. The
 * tests query the registry by reflection and type the load and cload console commands. All tests
 * share one framework, started once with five written bundles and stopped after the last test.
 * Tests that look in the log first save LOG.size(), so they do not depend on which tests ran
 * earlier.
 */
package oracle.ide.osgi.it;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Extensions in bundles: discovery (J2), load (J3), cload (J4) and the class loaders and jars that
 * the IDE asks for (J8).
 */
public class ExtensionsIT {
  /**
   * Holds both the written bundles and the framework's configuration area, and is deleted after
   * the last test.
   */
  @ClassRule
  public static TemporaryFolder s_folder = new TemporaryFolder();

  private static final String MANIFEST = "META-INF/extension.xml";
  /**
   * The tool bundle carries this class's compiled file, so cload can load it through that bundle.
   */
  private static final String TOOL = Fixtures.Tool.class.getName();

  private static BundleContext s_context;
  private static File s_bundles;
  /**
   * Kept for its path, which appears in the deprecation warning and is what getExtensionJAR is
   * expected to return.
   */
  private static File s_a;

  @BeforeClass
  public static void start() throws Exception {
    s_bundles = s_folder.newFolder("bundles");
    s_a = Equinox.writeBundle(s_bundles, "a", Collections.<String>emptyList(),
                              MANIFEST, "<extension id=\"a\">\n  <dependencies/>\n</extension>");
    // The broken bundle requires a bundle that is never installed. It cannot resolve, so it must
    // not become an extension.
    s_context = Equinox.start(s_folder.getRoot(), asList(
      s_a,
      Equinox.writeBundle(s_bundles, "b", asList("Require-Bundle: a,org.eclipse.equinox.common"),
                          MANIFEST, "<extension id=\"b\"/>"),
      Equinox.writeBundle(s_bundles, "tool", Collections.<String>emptyList(), MANIFEST, "<extension id=\"tool\"/>",
                          Equinox.classEntry(Fixtures.Tool.class)[0], Equinox.classEntry(Fixtures.Tool.class)[1]),
      Equinox.writeBundle(s_bundles, "named", Collections.<String>emptyList(),
                          MANIFEST, "<extension id=\"named\" rsbundle=\"res.Strings\"><name>${NAME}</name></extension>",
                          "res/Strings.properties", "NAME=Named extension"),
      Equinox.writeBundle(s_bundles, "broken", asList("Require-Bundle: no.such.bundle"),
                          MANIFEST, "<extension id=\"broken\"/>")));
  }

  @AfterClass
  public static void stop() throws Exception {
    Equinox.stop();
  }

  /**
   * Looked up each time through ExtensionRegistry's static getter, so after oracle.ide.osgi
   * restarts, the registry it sets is used.
   */
  private static Object registry() throws Exception {
    return Equinox.call(null, "oracle.ide.ExtensionRegistry", "getExtensionRegistry");
  }

  private static Object extension(String id) throws Exception {
    return Equinox.call(registry(), null, "findExtension", id);
  }

  private static boolean isFullyLoaded(String id) throws Exception {
    return (Boolean)Equinox.call(registry(), null, "isFullyLoaded", id);
  }

  @Test
  public void extensionsAreTheResolvedBundlesWithAManifest() throws Exception {
    Set<String> ids = new TreeSet<String>();
    for (Object extension : (Collection<?>)Equinox.call(registry(), null, "getExtensions")) {
      ids.add((String)Equinox.call(extension, null, "getID"));
    }
    // Uses containsAll rather than equality, so other extensions in the run configuration do not
    // fail the test.
    assertTrue(ids.toString(), ids.containsAll(asList("a", "b", "named", "tool")) && !ids.contains("broken"));
    // Only a is listed, even though b also requires org.eclipse.equinox.common.
    assertEquals("[a]", Equinox.call(extension("b"), null, "getDependencies").toString());
    assertTrue(Equinox.findInLog(0, "SEVERE Extension broken did not resolve properly") >= 0);
  }

  @Test
  public void loadFullyLoadsTheDependenciesFirst() throws Exception {
    int from = Equinox.LOG.size();
    assertEquals("Extension b is fully loaded\n", Equinox.type("load", "b"));
    assertTrue(isFullyLoaded("a"));
    int a = Equinox.findInLog(from, "Fully loaded extension a");
    // a's load entry must come strictly before b's, because a dependency is fully loaded before
    // the extension that needs it.
    assertTrue(a >= 0 && Equinox.findInLog(a, "Fully loaded extension b") > a);
    assertTrue(Equinox.findInLog(from, "WARNING jar:/file:" + s_a.getAbsolutePath() +
                                       "!/META-INF/extension.xml:2: contains deprecated <dependencies> element") >= 0);

    // The message ends with a space before the newline.
    assertEquals("nosuch is not a valid extension id \n", Equinox.type("load", "nosuch"));
    assertTrue(Equinox.type("load").startsWith("Usage: \tload - "));
  }

  @Test
  public void cloadLoadsThroughTheExtensionOrTheBundle() throws Exception {
    int from = Equinox.LOG.size();
    // The arguments are the class name, then the bundle name. Loading the class starts the tool
    // bundle and fully loads its extension.
    assertEquals(TOOL + " classloaded by classloader of tool\n", Equinox.type("cload", TOOL, "tool"));
    assertEquals(Bundle.ACTIVE, Equinox.bundle("tool").getState());
    assertTrue(isFullyLoaded("tool"));
    Equinox.type("cload", TOOL, "tool");
    int triggered = Equinox.findInLog(from, "Fully loaded extension tool. Triggered by loading class: " + TOOL);
    // The second cload must not log a second full load of tool after the first one.
    assertTrue(triggered >= 0 && Equinox.findInLog(triggered + 1, "Fully loaded extension tool") == -1);

    // Also works for a bundle that has no extension manifest.
    assertEquals("class org.eclipse.core.runtime.FileLocator classloaded by classloader of org.eclipse.equinox.common\n",
                 Equinox.type("cload", "org.eclipse.core.runtime.FileLocator", "org.eclipse.equinox.common"));
    assertEquals("Bundle nosuch was not a known OSGi bundle\n", Equinox.type("cload", TOOL, "nosuch"));
    assertTrue(Equinox.type("cload", "no.Such", "tool").startsWith("java.lang.ClassNotFoundException: no.Such"));
    assertTrue(Equinox.type("cload", TOOL).startsWith("Usage: \tcload - "));
  }

  @Test
  public void theIdeGetsTheClassLoadersJarsAndStringsOfExtensions() throws Exception {
    // Both the registry's class loader and the bundle's own loader must map back to the tool
    // extension.
    Object proxy = Equinox.call(registry(), null, "getClassLoader", "tool");
    assertEquals("tool", Equinox.call(Equinox.call(registry(), null, "findExtensionByClassLoader", proxy), null, "getID"));
    ClassLoader own = Equinox.bundle("tool").loadClass(TOOL).getClassLoader();
    assertEquals("tool", Equinox.call(Equinox.call(registry(), null, "findExtensionByClassLoader", own), null, "getID"));

    // The ${NAME} placeholder is resolved from res/Strings.properties, named by rsbundle. This
    // does not fully load the extension or start its bundle, which stays RESOLVED.
    assertEquals("Named extension", Equinox.call(extension("named"), null, "getName"));
    assertFalse(isFullyLoaded("named"));
    assertEquals(Bundle.RESOLVED, Equinox.bundle("named").getState());

    assertEquals(s_a.getAbsoluteFile(), Equinox.call(registry(), null, "getExtensionJAR", extension("a")));
    // A bundle installed at a reference:file: location, seen once oracle.ide.osgi starts again.
    File late = Equinox.writeBundle(s_bundles, "late", Collections.<String>emptyList(), MANIFEST, "<extension id=\"late\"/>");
    // Resolving with null resolves every bundle that is not yet resolved, so late is resolved
    // before the restart.
    s_context.installBundle("reference:file:" + late.getAbsolutePath());
    ((PackageAdmin)s_context.getService(s_context.getServiceReference(PackageAdmin.class.getName()))).resolveBundles(null);
    // Starting again runs Activator.start, which installs a new ExtensionRegistry built from the
    // bundles present at that point.
    Equinox.bundle("oracle.ide.osgi").stop();
    Equinox.bundle("oracle.ide.osgi").start();
    assertEquals(late.getAbsoluteFile(), Equinox.call(registry(), null, "getExtensionJAR", extension("late")));
  }
}
