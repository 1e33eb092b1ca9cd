// Stand-in for the IDE platform, which cannot be had: the IDE's file system of URLs.
package oracle.ide.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends each call to the helper registered for the URL's protocol, else to a default helper that
 * works for file: URLs, or for jar: URLs to one that works for those.
 */
public final class URLFileSystem {
  /**
   * Takes the URL stream handler factory of each protocol that the IDE adds.
   */
  public interface StreamHandlerFactoryQueue {
    public void addFactory(String protocol, URLStreamHandlerFactory factory);
  }

  private static final Map<String, URLFileSystemHelper> s_helpers =
    new ConcurrentHashMap<String, URLFileSystemHelper>();
  private static final URLFileSystemHelper s_defaultHelper = new URLFileSystemHelper();
  private static volatile StreamHandlerFactoryQueue s_streamHandlerFactoryQueue;

  static {
    s_helpers.put("jar", new JarURLFileSystemHelper());
  }

  private URLFileSystem() {
  }

  public static void registerHelper(String protocol, URLFileSystemHelper helper) {
    s_helpers.put(protocol, helper);
  }

  /**
   * Hands over the queue that takes the URL stream handler factories.
   */
  public static void setStreamHandlerFactoryQueue(StreamHandlerFactoryQueue queue) {
    s_streamHandlerFactoryQueue = queue;
  }

  public static void addURLStreamHandlerFactory(String protocol, URLStreamHandlerFactory factory) {
    s_streamHandlerFactoryQueue.addFactory(protocol, factory);
  }

  private static URLFileSystemHelper helper(URL url) {
    URLFileSystemHelper helper = s_helpers.get(url.getProtocol());
    return helper != null ? helper : s_defaultHelper;
  }

  public static boolean exists(URL url) {
    return helper(url).exists(url);
  }

  public static boolean isDirectory(URL url) {
    return helper(url).isDirectory(url);
  }

  public static URL[] list(URL url) {
    return helper(url).list(url);
  }

  public static InputStream openInputStream(URL url) throws IOException {
    return helper(url).openInputStream(url);
  }

  public static boolean isBaseURLFor(URL owner, URL item) {
    return helper(owner).isBaseURLFor(owner, item);
  }

  public static boolean isLocal(URL url) {
    return helper(url).isLocal(url);
  }

  public static long lastModified(URL url) {
    return helper(url).lastModified(url);
  }

  public static String getFileName(URL url) {
    return helper(url).getFileName(url);
  }

  public static String getPath(URL url) {
    return helper(url).getPath(url);
  }

  public static URL getParent(URL url) {
    return helper(url).getParent(url);
  }

  public static boolean isHidden(URL url) {
    return helper(url).isHidden(url);
  }

  public static boolean isRegularFile(URL url) {
    return helper(url).isRegularFile(url);
  }

  public static boolean isReadOnly(URL url) {
    return helper(url).isReadOnly(url);
  }

  public static long getLength(URL url) {
    return helper(url).getLength(url);
  }

  public static String toRelativeSpec(URL owner, URL item) {
    return helper(owner).toRelativeSpec(owner, item);
  }

  public static String toRelativeSpec(URL owner, URL item, boolean fileOnly) {
    return helper(owner).toRelativeSpec(owner, item, fileOnly);
  }

  public static String getPlatformPathName(URL url) {
    return helper(url).getPlatformPathName(url);
  }

  /**
   * Copies what the source URL names into the file that the destination file: URL names, making
   * the folders it lies in.
   */
  public static void copy(URL src, URL dest) throws IOException {
    File target = new File(dest.getPath());
    target.getParentFile().mkdirs();
    try (InputStream in = openInputStream(src)) {
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
