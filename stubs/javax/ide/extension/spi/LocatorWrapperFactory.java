// Stand-in for the IDE platform, which cannot be had: wraps the locations of manifest elements.
package javax.ide.extension.spi;

public interface LocatorWrapperFactory {
  public LocatorWrapper wrapLocation(LocationAdapter locator);
}
