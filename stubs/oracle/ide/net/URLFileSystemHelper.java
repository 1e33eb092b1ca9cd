// Stand-in for the IDE platform, which cannot be had: the default handling of URLs in the IDE's
// file system.
package oracle.ide.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles file: URLs as files, and any other URL through its connection.
 */
public class URLFileSystemHelper {
  /**
   * @return the file of a file: URL, else null
   */
  protected static File toFile(URL url) {
    return "file".equals(url.getProtocol()) ? new File(url.getPath()) : null;
  }

  public boolean exists(URL url) {
    File file = toFile(url);
    if (file != null) {
      return file.exists();
    }
    try (InputStream in = openInputStream(url)) {
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  public boolean isDirectory(URL url) {
    File file = toFile(url);
    return file != null ? file.isDirectory() : url.getPath().endsWith("/");
  }

  /**
   * @return the URLs of what the folder holds; folders end in '/'
   */
  public URL[] list(URL url) {
    File[] files = isDirectory(url) ? toFile(url).listFiles() : null;
    List<URL> urls = new ArrayList<URL>();
    for (int i = 0; files != null && i < files.length; i++) {
      urls.add(URLFactory.newURL(url, files[i].getName() + (files[i].isDirectory() ? "/" : "")));
    }
    return urls.toArray(new URL[urls.size()]);
  }

  public InputStream openInputStream(URL url) throws IOException {
    return url.openStream();
  }

  /**
   * @return true when the item lies in the folder that the owner names
   */
  public boolean isBaseURLFor(URL owner, URL item) {
    return item.toExternalForm().startsWith(folderSpec(owner));
  }

  private static String folderSpec(URL url) {
    String spec = url.toExternalForm();
    return spec.endsWith("/") ? spec : spec + "/";
  }

  public boolean isLocal(URL url) {
    return toFile(url) != null;
  }

  public long lastModified(URL url) {
    File file = toFile(url);
    try {
      return file != null ? file.lastModified() : url.openConnection().getLastModified();
    }
    catch (IOException e) {
      return 0;
    }
  }

  /**
   * @return the last name of the URL's path, without a trailing '/'
   */
  public String getFileName(URL url) {
    String path = url.getPath();
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public String getPath(URL url) {
    return url.getPath();
  }

  /**
   * @return the URL of the folder that holds what the URL names
   */
  public URL getParent(URL url) {
    try {
      return new URL(url, url.getPath().endsWith("/") ? ".." : ".");
    }
    catch (MalformedURLException e) {
      return null;
    }
  }

  public boolean isHidden(URL url) {
    File file = toFile(url);
    return file != null ? file.isHidden() : getFileName(url).startsWith(".");
  }

  public boolean isRegularFile(URL url) {
    File file = toFile(url);
    return file != null ? file.isFile() : exists(url) && !isDirectory(url);
  }

  public boolean isReadOnly(URL url) {
    File file = toFile(url);
    return file == null || !file.canWrite();
  }

  public long getLength(URL url) {
    File file = toFile(url);
    try {
      return file != null ? file.length() : url.openConnection().getContentLengthLong();
    }
    catch (IOException e) {
      return 0;
    }
  }

  /**
   * @return the URL of a file with its path made canonical; any other URL as it is
   */
  public URL canonicalize(URL url) {
    File file = toFile(url);
    try {
      return file != null ? URLFactory.newURL("file", file.getCanonicalPath() + (isDirectory(url) ? "/" : "")) : url;
    }
    catch (IOException e) {
      return url;
    }
  }

  public String toRelativeSpec(URL owner, URL item) {
    return toRelativeSpec(owner, item, false);
  }

  /**
   * @param fileOnly the owner names a file, so the item is taken relative to its folder
   * @return the item's spec relative to the owner when it lies under it, else its whole spec
   */
  public String toRelativeSpec(URL owner, URL item, boolean fileOnly) {
    URL base = fileOnly ? getParent(owner) : owner;
    String itemSpec = item.toExternalForm();
    return isBaseURLFor(base, item) ? itemSpec.substring(folderSpec(base).length()) : itemSpec;
  }

  /**
   * @return the file path of a file: URL, else the text of the URL
   */
  public String getPlatformPathName(URL url) {
    File file = toFile(url);
    return file != null ? file.getPath() : url.toExternalForm();
  }
}
