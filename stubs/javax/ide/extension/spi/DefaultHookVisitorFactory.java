// Stand-in for the IDE platform, which cannot be had: the factory of the visitors of hook
// elements. The stand-in has no hooks.
package javax.ide.extension.spi;

import javax.ide.extension.ElementVisitorFactory;

public class DefaultHookVisitorFactory implements ElementVisitorFactory {
}
