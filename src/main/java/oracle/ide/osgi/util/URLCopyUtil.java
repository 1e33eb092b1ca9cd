package oracle.ide.osgi.util;

import java.io.IOException;
import java.net.URL;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.URLCopier;

import org.eclipse.core.runtime.FileLocator;

public class URLCopyUtil extends URLCopier {

    /**
     * The destination mirrors src's bundle entry path under dest. Directories are copied from the
     * resolved src2 into the parent of dest2, while files are copied from src itself.
     */
    public void copyURL(URL src, URL dest) throws IOException {
        String entry = BundleUtil.getBundleEntry(src);
        URL dest2 = URLFactory.newURL(dest, entry);
        URL src2 = FileLocator.resolve(src);
        if (URLFileSystem.isDirectory(src)) {
            copyDirectoryRecursive(src2,
                    URLFileSystem.getParent(dest2));
        } else {
            URLFileSystem.copy(src, dest2);
        }
    }
}
