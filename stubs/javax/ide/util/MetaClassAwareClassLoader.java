// Stand-in for the IDE platform, which cannot be had: a class loader that can load a class on
// behalf of the extension that owns it.
package javax.ide.util;

public interface MetaClassAwareClassLoader {
  /**
   * Loads the class; triggerTopmostClassloader asks that the owning extension be loaded too.
   */
  public Class loadMetaClass(String className, boolean triggerTopmostClassloader)
    throws ClassNotFoundException;
}
