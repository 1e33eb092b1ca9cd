// Stand-in for the IDE platform, which cannot be had: a location in a manifest, as the IDE
// reports it.
package javax.ide.extension.spi;

public interface LocatorWrapper extends LocationAdapter {
}
