/*
 * Tests IDE core startup with a display. A theme comes from a bundle named by the ide.theme system
 * property, and the dock station comes from an extension's services entry. The framework starts
 * once with java.awt.headless set to false, so these tests need a display. Results are checked by
 * reflective calls into the framework's classes and by entries in the shared log.
 */
package oracle.ide.osgi.it;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J11 with a display: the UI manager and the theme of a bundle, and a dock station that an
 * extension provides.
 */
public class IdeCoreIT {
  @ClassRule
  public static TemporaryFolder s_folder = new TemporaryFolder();

  /**
   * The dock bundle carries this class's compiled file and names it in its services entry.
   */
  private static final String DOCK = Fixtures.Dock.class.getName();

  @BeforeClass
  public static void start() throws Exception {
    Object[] dock = Equinox.classEntry(Fixtures.Dock.class);
    // The dock bundle imports oracle.ide.docking so that Dock's superclass DockStation resolves
    // from the framework. The mytheme bundle holds only theme.properties.
    Equinox.start(s_folder.getRoot(), asList(
      Equinox.writeBundle(s_folder.getRoot(), "mytheme", Collections.<String>emptyList(),
                          "META-INF/theme.properties", "color=blue"),
      Equinox.writeBundle(s_folder.getRoot(), "dock", asList("Import-Package: oracle.ide.docking"),
                          "META-INF/extension.xml", "<extension id=\"dock\"/>",
                          "META-INF/services/oracle.ide.docking.DockStation", DOCK, dock[0], dock[1])),
      "java.awt.headless", "false", "ide.theme", "mytheme");
  }

  @AfterClass
  public static void stop() throws Exception {
    Equinox.stop();
  }

  @Test
  public void theUIManagerInstallsTheThemeOfTheBundleOfThatName() throws Exception {
    Object uiManager = Equinox.call(null, "oracle.ide.IdeUIManager", "getUIManager");
    assertEquals("oracle.ide.osgi.ui.IdeUIManagerOSGiImpl", uiManager.getClass().getName());
    assertTrue(Equinox.findInLog(0, "INFO IDE UI manager: oracle.ide.osgi.ui.IdeUIManagerOSGiImpl") >= 0);
    Object theme = Equinox.call(uiManager, null, "getCurrentTheme");
    assertEquals("mytheme", Equinox.call(theme, null, "getId"));
    Properties expected = new Properties();
    expected.setProperty("color", "blue");
    assertEquals(expected, Equinox.call(theme, null, "getProperties"));
    Object registry = Equinox.call(null, "oracle.ide.ExtensionRegistry", "getExtensionRegistry");
    // The theme must use exactly the class loader that the registry returns for the mytheme
    // bundle.
    assertSame(Equinox.call(registry, null, "getClassLoader", "mytheme"), Equinox.call(theme, null, "getClassLoader"));
    assertTrue(Equinox.findInLog(0, "INFO Installed theme mytheme: {color=blue}") >= 0);

    // getTheme is not public, so it is reached with getDeclaredMethod and setAccessible.
    Method getTheme = uiManager.getClass().getDeclaredMethod("getTheme", String.class);
    getTheme.setAccessible(true);
    // An unknown theme name returns null and logs a warning rather than failing.
    assertNull(getTheme.invoke(uiManager, "nosuch"));
    assertTrue(Equinox.findInLog(0, "WARNING The IDE has no theme of its own named nosuch") >= 0);
  }

  @Test
  public void theDockStationIsTheOneAnExtensionProvides() throws Exception {
    // The dock station in use must be the Dock named in the dock bundle's services entry.
    assertEquals(DOCK, Equinox.call(null, "oracle.ide.docking.DockStation", "getDockStation").getClass().getName());
    assertTrue(Equinox.findInLog(0, "INFO IDE dock station: " + DOCK) >= 0);
  }
}
