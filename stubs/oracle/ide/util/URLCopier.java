// Stand-in for the IDE platform, which cannot be had: copies what URLs name.
package oracle.ide.util;

import java.io.IOException;
import java.net.URL;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;

public class URLCopier {
  public void copyURL(URL src, URL dest) throws IOException {
    URLFileSystem.copy(src, dest);
  }

  /**
   * Copies the source folder, with all it holds, into the destination folder.
   */
  public void copyDirectoryRecursive(URL sourceFolder, URL destinationFolder) throws IOException {
    URL target = URLFactory.newURL(destinationFolder, URLFileSystem.getFileName(sourceFolder) + "/");
    for (URL child : URLFileSystem.list(sourceFolder)) {
      if (URLFileSystem.isDirectory(child)) {
        copyDirectoryRecursive(child, target);
      }
      else {
        URLFileSystem.copy(child, URLFactory.newURL(target, URLFileSystem.getFileName(child)));
      }
    }
  }
}
