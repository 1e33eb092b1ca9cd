/*
 * Answers file-system queries for bundle URLs by mapping each URL through FileLocator.resolve in
 * the private resolve helper and then handing the mapped URL to the matching static URLFileSystem
 * method. When resolution throws, resolve yields null, and every resolving override then falls
 * back to the superclass implementation with the original URL. Queries on two URLs use the mapped
 * pair only when both resolve. canonicalize and isReadOnly skip resolution entirely, and the
 * shared INSTANCE holds nothing beyond constants.
 */
package oracle.ide.osgi.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;

import org.eclipse.core.runtime.FileLocator;

public class BundleEntryURLFileSystemHelper extends URLFileSystemHelper {

      /**
       * Both protocol names are checked against the resolved URL's protocol in resolve.
       */
      public static final String BUNDLEENTRY_PROTOCOL = "bundleentry";
      public static final String BUNDLERESOURCE_PROTOCOL = "bundleresource";
      /**
       * Shared instance; the class keeps no per-call state, so one object can serve all callers.
       */
      public static final BundleEntryURLFileSystemHelper INSTANCE = new BundleEntryURLFileSystemHelper();
          
      /**
       * Returns FileLocator's result, or null only when it throws IOException. Callers read null
       * as "use the superclass on the original URL". A result still in bundleentry or
       * bundleresource form is logged but still returned, so callers pass it to URLFileSystem
       * anyway.
       */
      private static URL resolve(final URL url) {
          
          // Stays null when FileLocator.resolve throws, which is the signal callers test.
          URL resolvedURL = null;
          try {
            
              resolvedURL = FileLocator.resolve(url);
            
              // A resolved URL that still uses one of these protocols was not
              // mapped to a local URL by FileLocator; report it.
              if (resolvedURL.getProtocol().equals(BUNDLEENTRY_PROTOCOL) 
                  || resolvedURL.getProtocol().equals(BUNDLERESOURCE_PROTOCOL)) {
                  Logger.getLogger("oracle.ide.osgi")
                    .severe("protocal handler registered only for protocols " 
                            + BUNDLEENTRY_PROTOCOL + " and " + BUNDLERESOURCE_PROTOCOL + " URL passed in was " + url);
              }
                  
          } catch (IOException e) {
          
              // Logger.throwing records at FINER level, and the exception is swallowed here, so
              // the caller gets null.
              Logger.getLogger("oracle.ide.osgi").throwing("BundleEntryURLFileSystemHelper", "resolve(URL)", e);
            
          }
          return resolvedURL;
      }
      
      @Override 
      public boolean exists (final URL url) {
          URL resolvedURL = resolve(url);
          // For example, if resolve fails for a bundleentry URL, super.exists is asked about that
          // same unmapped URL.
          return resolvedURL != null ? URLFileSystem.exists(resolvedURL) : super.exists(url);
      }
  
      @Override 
      public boolean isDirectory(final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.isDirectory(resolvedURL) : super.isDirectory(url);
      }
  
      @Override 
      public URL[] list(final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.list(resolvedURL): super.list(url);
      }
  
      @Override 
      public InputStream openInputStream (final URL url) throws IOException {
          URL resolvedURL = resolve(url);
          // Only a resolve failure is swallowed; an IOException from opening the resolved URL
          // propagates to the caller.
          return resolvedURL != null ? URLFileSystem.openInputStream(resolvedURL) : super.openInputStream(url);
      }
      
      @Override 
      public boolean isBaseURLFor (final URL owner, final URL item) {
          URL ownerResolvedURL = resolve(owner);
          URL itemResolvedURL = resolve(item);
          // If either URL fails to resolve, both originals go to the superclass, so a resolved URL
          // is never compared with an unresolved one.
          return ownerResolvedURL != null && itemResolvedURL != null 
                                            ? URLFileSystem.isBaseURLFor(ownerResolvedURL, itemResolvedURL)
                                            : super.isBaseURLFor(owner, item);
      }
    
      /**
       * Pass-through: returns the given URL unchanged.
       */
        public URL canonicalize(URL url) {
          // No resolve call here, so the returned URL keeps its bundle protocol.
          return url;
      }
      
      @Override
        public boolean isLocal(final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.isLocal(resolvedURL) : super.isLocal(url);
      }

      @Override
        public long lastModified (final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.lastModified(resolvedURL) : super.lastModified(url);
      }
      @Override
        public String getFileName (final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.getFileName(resolvedURL) : super.getFileName(url);
      }
      
      @Override
        public String getPath (final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.getPath(resolvedURL) : super.getPath(url);
      }
  
      @Override
        public URL getParent (final URL url)  {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.getParent(resolvedURL) : super.getParent(url);
      }

      @Override 
      public boolean isHidden(final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.isHidden(resolvedURL) :  super.isHidden(url);
      }
      
      public boolean isReadOnly(final URL url) {
          // Every URL is reported read-only without resolving it, even when it maps to a writable
          // location.
          return true;
      }
      
      @Override 
      public boolean isRegularFile(final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.isRegularFile(resolvedURL) : super.isRegularFile(url);
      }
      
      @Override 
      public long getLength(final URL url) {
          URL resolvedURL = resolve(url);
          return resolvedURL != null ? URLFileSystem.getLength(resolvedURL) : super.getLength(url);
      }
        
      @Override 
      public String toRelativeSpec(final URL owner, final URL item) {
          // As with the three-argument overload, both URLs are resolved.
          final URL resolvedOwner = resolve(owner);
          final URL resolvedItem = resolve(item);
          // A failure on either URL sends both unmapped URLs to the superclass.
          return resolvedOwner != null && resolvedItem != null 
                                       ? URLFileSystem.toRelativeSpec(resolvedOwner, resolvedItem) :  super.toRelativeSpec(owner, item);    
      }
      
      @Override 
      public String toRelativeSpec(final URL owner, final URL item, final boolean fileOnly) {
          final URL resolvedOwner = resolve(owner);
          final URL resolvedItem = resolve(item);
          // fileOnly is forwarded unchanged on both paths.
          return resolvedOwner != null && resolvedItem != null 
                                       ? URLFileSystem.toRelativeSpec(resolvedOwner, resolvedItem, fileOnly) :  super.toRelativeSpec(owner, item, fileOnly);    
      }
}
