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
     * resolved src into the parent of entryDest, while files are copied from src itself.
     */
    public void copyURL(URL src, URL dest) throws IOException {
        String entry = BundleUtil.getBundleEntry(src);
        URL entryDest = URLFactory.newURL(dest, entry);
        URL resolvedSrc = FileLocator.resolve(src);
        if (URLFileSystem.isDirectory(src)) {
            copyDirectoryRecursive(resolvedSrc,
                    URLFileSystem.getParent(entryDest));
        } else {
            URLFileSystem.copy(src, entryDest);
        }
    }
}
