/*
 * Starts an Equinox framework once for the class with a single bundle, "files", written into a
 * temporary folder, then checks how the IDE's URL file system, its VirtualFileSystem, URLCopyUtil
 * and the ide.* URL protocols treat that bundle's entries and its jar. The bundle holds
 * docs/readme.txt with "hello" and docs/sub/more.txt with "more", and every test reads those. The
 * jar and bundle fields are set in start before any test runs, and stop shuts the framework after
 * the last one.
 */
package oracle.ide.osgi.it;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/**
 * Bundle URLs in the IDE's file systems (J9) and the ide.* protocols (J10).
 */
public class URLsIT {
  @ClassRule
  public static TemporaryFolder s_folder = new TemporaryFolder();

  private static final String FILE_SYSTEM = "oracle.ide.net.URLFileSystem";

  private static File s_jar;
  private static Bundle s_bundle;

  @BeforeClass
  public static void start() throws Exception {
    // After the folder, the symbolic name and an empty list, the trailing arguments pair each
    // entry path with its content; the folder entries carry empty content.
    s_jar = Equinox.writeBundle(s_folder.newFolder("bundles"), "files", Collections.<String>emptyList(),
                                "docs/", "", "docs/readme.txt", "hello", "docs/sub/", "", "docs/sub/more.txt", "more");
    Equinox.start(s_folder.getRoot(), asList(s_jar));
    s_bundle = Equinox.bundle("files");
  }

  @AfterClass
  public static void stop() throws Exception {
    Equinox.stop();
  }

  /**
   * Calls the named method of the URLFileSystem class with a null target, as every call of it here
   * does.
   */
  private static Object fileSystem(String method, Object... args) throws Exception {
    return Equinox.call(null, FILE_SYSTEM, method, args);
  }

  /**
   * Closes the stream even when reading fails and decodes the bytes as UTF-8.
   */
  private static String read(InputStream in) throws Exception {
    try (InputStream stream = in) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void bundleEntriesAnswerThroughTheFileSystem() throws Exception {
    URL docs = s_bundle.getEntry("docs/");
    URL readme = s_bundle.getEntry("docs/readme.txt");
    assertEquals("bundleentry", readme.getProtocol());
    assertEquals(true, fileSystem("exists", readme));
    // Resolving against the docs/ folder URL gives docs/nothing.txt, which the bundle lacks.
    assertEquals(false, fileSystem("exists", new URL(docs, "nothing.txt")));
    assertEquals(true, fileSystem("isDirectory", docs));
    assertEquals(false, fileSystem("isDirectory", readme));
    Set<String> names = new TreeSet<String>();
    for (URL url : (URL[])fileSystem("list", docs)) {
      names.add((String)fileSystem("getFileName", url));
    }
    assertEquals(new TreeSet<String>(asList("readme.txt", "sub")), names);
    assertEquals("hello", read((InputStream)fileSystem("openInputStream", readme)));
    // "hello" is five bytes, and the long literal matters because a boxed int 5 would not equal a
    // boxed Long.
    assertEquals(5L, fileSystem("getLength", readme));
    assertEquals(true, fileSystem("isReadOnly", readme));
    assertEquals("readme.txt", fileSystem("getFileName", readme));
    // Relative to the docs/ folder, readme.txt is addressed by its name alone.
    assertEquals("readme.txt", fileSystem("toRelativeSpec", docs, readme));
  }

  @Test
  public void jarURLsOfABundleAndItsPlatformPaths() throws Exception {
    // Wraps the bundle's root entry in a jar: URL, so each path after "!/" names an entry inside
    // the bundle.
    String root = "jar:" + s_bundle.getEntry("/") + "!/";
    assertEquals(true, fileSystem("exists", new URL(root + "docs/readme.txt")));
    assertEquals(false, fileSystem("exists", new URL(root + "docs/nothing.txt")));
    // Both the bundle form and the plain jar:file: form map to the jar's path on disk followed by
    // "!/" and the entry path.
    assertEquals(s_jar.getAbsolutePath() + "!/docs/readme.txt", fileSystem("getPlatformPathName", new URL(root + "docs/readme.txt")));
    URL inJar = new URL("jar:file:" + s_jar.getAbsolutePath() + "!/docs/readme.txt");
    assertEquals("hello", read((InputStream)fileSystem("openInputStream", inJar)));
    assertEquals(s_jar.getAbsolutePath() + "!/docs/readme.txt", fileSystem("getPlatformPathName", inJar));

    URI readme = s_bundle.getEntry("docs/readme.txt").toURI();
    Object vfs = Equinox.call(null, "javax.ide.net.VirtualFileSystem", "getVirtualFileSystem");
    // VirtualFileSystem gives a different form from URLFileSystem for the same entry, with
    // "jar:/file:" in front of the path.
    assertEquals("jar:/file:" + s_jar.getAbsolutePath() + "!/docs/readme.txt",
                 Equinox.call(vfs, null, "getPlatformPathName", readme));
  }

  @Test
  public void urlCopyUtilCopiesAFileOrAFolderEntry() throws Exception {
    // The class is loaded through the oracle.ide.osgi bundle and needs a public no-argument
    // constructor for newInstance.
    Object copier = Equinox.bundle("oracle.ide.osgi").loadClass("oracle.ide.osgi.util.URLCopyUtil").newInstance();
    File fileCopy = s_folder.newFolder("file-copy");
    Equinox.call(copier, null, "copyURL", s_bundle.getEntry("docs/readme.txt"), fileCopy.toURI().toURL());
    // Copying a single file entry keeps its folder path docs/readme.txt under the target folder.
    assertEquals("hello", new String(Files.readAllBytes(new File(fileCopy, "docs/readme.txt").toPath())));

    File folderCopy = s_folder.newFolder("folder-copy");
    // Copying a folder entry copies its subfolders too, so docs/sub/more.txt appears.
    Equinox.call(copier, null, "copyURL", s_bundle.getEntry("docs/"), folderCopy.toURI().toURL());
    assertEquals("hello", new String(Files.readAllBytes(new File(folderCopy, "docs/readme.txt").toPath())));
    assertEquals("more", new String(Files.readAllBytes(new File(folderCopy, "docs/sub/more.txt").toPath())));
  }

  @Test
  public void ideProtocolsReadWhatTheirProtocolReads() throws Exception {
    File file = s_folder.newFile("some.txt");
    Files.write(file.toPath(), "some text".getBytes(StandardCharsets.UTF_8));
    // Each ide.* protocol reads the same bytes as the protocol after its prefix; ide.zip reads the
    // bundle jar as a zip.
    assertEquals("some text", read(new URL("ide.file:" + file.getAbsolutePath()).openStream()));
    assertEquals("hello", read(new URL("ide.jar:file:" + s_jar.getAbsolutePath() + "!/docs/readme.txt").openStream()));
    assertEquals("hello", read(new URL("ide.zip:file:" + s_jar.getAbsolutePath() + "!/docs/readme.txt").openStream()));
  }
}
