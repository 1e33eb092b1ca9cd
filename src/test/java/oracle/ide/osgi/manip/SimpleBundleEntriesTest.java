/*
 * Builds an installation in a temporary folder with two bundles.info files,
 * configuration/bundles.info listing bundle a and configuration/edt/bundles.info listing bundle b,
 * and checks how SimpleBundleEntries loads them into one list. The first test finds entries,
 * replaces one by symbolic name, saves, reloads and deletes the EDT file. The second checks what
 * is refused: a folder with no list, calls on a list not yet loaded, an empty entry and a short
 * line.
 */
package oracle.ide.osgi.manip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import oracle.ide.osgi.boot.api.BundlesInfoUtil.InstallationSource.INSTALL_TYPE;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J12: the bundle lists of an installation, read and changed through SimpleBundleEntries.
 */
public class SimpleBundleEntriesTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  /**
   * Creates missing parent folders and writes each line in UTF-8 followed by a line separator.
   */
  private File write(String path, String... lines) throws IOException {
    File file = new File(m_folder.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    return file;
  }

  private static List<String> names(SimpleBundleEntriesList list) {
    List<String> names = new ArrayList<String>();
    for (SimpleBundleEntry entry : list) {
      names.add(entry.getBundleSymbolicName());
    }
    return names;
  }

  @Test
  public void listsFindsChangesAndSavesTheBundlesOfAnInstallation() throws Exception {
    File inst = m_folder.newFolder("inst");
    // Each line holds symbolic name, version, location relative to the configuration folder, start
    // level and start flag.
    write("inst/configuration/bundles.info", "#version=1", "a,1.0.0,../plugins/a.jar,4,true");
    File edt = write("inst/configuration/edt/bundles.info", "b,2.0.0,../plugins/b.jar,5,false");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", "a");
    new File(inst, "plugins").mkdirs();
    // a.jar carries only a manifest, which is what getManifestValue reads at the assertion below.
    new JarOutputStream(new FileOutputStream(new File(inst, "plugins/a.jar")), manifest).close();

    SimpleBundleEntriesList list = SimpleBundleEntries.getOrLoadSimpleBundleEntriesList(inst.toURI().toURL());
    // The main list comes before the EDT list, so a precedes b.
    assertEquals(Arrays.asList("a", "b"), names(list));
    assertEquals(2, list.size());
    SimpleBundleEntry a = list.find("a");
    assertEquals("1.0.0", a.getVersion());
    assertEquals(4, a.getStartLevel());
    assertTrue(a.isStartByDefault());
    // "../plugins/a.jar" resolves against inst/configuration to inst/plugins/a.jar.
    assertEquals(new File(inst, "plugins/a.jar").getPath(), a.getLocation().getPath());
    assertEquals("a,1.0.0,../plugins/a.jar,4,true", a.toBundleInfoFormat(new File(inst, "configuration").toURI().toURL()));
    assertEquals("a", a.getManifestValue("Bundle-SymbolicName"));
    assertTrue(list.contains("b"));
    assertFalse(list.contains("c"));

    // Adding an entry the list already holds returns true and leaves two entries.
    assertTrue(list.add(list.find("b")));
    SimpleBundleEntry newA = SimpleBundleEntry.create();
    newA.setBundleSymbolicName("a");
    newA.setVersion("1.1.0");
    newA.setLocation(new File(inst, "plugins/a2.jar").toURI().toURL());
    newA.setStartLevel((short)3);
    // A new entry with the same symbolic name replaces the old a instead of adding a third entry.
    assertTrue(list.add(newA));
    assertEquals(2, list.size());
    assertEquals("1.1.0", list.find("a").getVersion());
    // After saving, the main file keeps only its version header, while the EDT file lists b and
    // then the new a, whose start flag is false because it was never set.
    list.save();
    assertEquals(Arrays.asList("#version=1"), Files.readAllLines(new File(inst, "configuration/bundles.info").toPath()));
    assertEquals(Arrays.asList("b,2.0.0,../plugins/b.jar,5,false", "a,1.1.0,../plugins/a2.jar,3,false"),
                 Files.readAllLines(edt.toPath()));
    SimpleBundleEntriesList reloaded = SimpleBundleEntries.loadSimpleBundleEntriesList(inst.toURI().toURL());
    assertEquals(Arrays.asList("b", "a"), names(reloaded));
    assertEquals(new File(inst, "plugins/b.jar").getPath(), reloaded.find("b").getLocation().getPath());

    // Deleting the EDT list removes its file; saving EDT afterwards writes an empty file.
    assertTrue(list.delete(INSTALL_TYPE.EDT));
    assertFalse(edt.exists());
    list.save(INSTALL_TYPE.EDT);
    assertEquals(0, Files.size(edt.toPath()));
  }

  @Test
  public void refusesWhatItCannotServe() throws Exception {
    // A folder with no configuration/bundles.info yields null instead of an empty list.
    assertNull(SimpleBundleEntries.getOrLoadSimpleBundleEntriesList(m_folder.newFolder("nolist").toURI().toURL()));

    File inst = m_folder.newFolder("inst");
    write("inst/configuration/bundles.info", "a,1.0.0,../plugins/a.jar,4,true");
    // The constructor does not read the file, so size and add throw IllegalStateException until
    // load is called.
    SimpleBundleEntriesList unloaded = new SimpleBundleEntriesList(inst.toURI().toURL());
    try {
      unloaded.size();
      fail("the size of a list that is not loaded");
    }
    catch (IllegalStateException e) {
      // expected
    }
    try {
      unloaded.add(SimpleBundleEntry.create());
      fail("an add to a list that is not loaded");
    }
    catch (IllegalStateException e) {
      // expected
    }
    unloaded.load();
    // An entry from create() with nothing set is refused with false and the size stays 1.
    assertFalse(unloaded.add(SimpleBundleEntry.create()));
    assertEquals(1, unloaded.size());
    try {
      // Three fields, without start level and start flag, make the line invalid.
      SimpleBundleEntry.create("a,1.0.0,../plugins/a.jar", unloaded.getInstallationSource().getConfigurationDirectoryPath());
      fail("a line without start level and start flag");
    }
    catch (IllegalArgumentException e) {
      // expected
    }
  }
}
