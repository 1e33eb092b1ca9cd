// Stand-in for the IDE platform, which cannot be had: the visitor that fully reads a manifest.
package oracle.ideimpl.extension;

import javax.ide.extension.ElementStartContext;
import javax.ide.extension.ElementVisitor;
import javax.ide.extension.spi.DefaultHookVisitorFactory;
import javax.ide.extension.spi.ExtensionVisitor;

import oracle.ide.extension.ExtensionClassLoaderProvider;

/**
 * Reads the whole manifest of an extension: the &lt;dependencies&gt;, &lt;classpaths&gt; and
 * &lt;classpath&gt; elements go to the visitors that the create methods give (none for null).
 */
public abstract class IDEExtensionVisitor extends ExtensionVisitor {
  /**
   * The stand-in has no hooks, so it keeps none of these.
   */
  public IDEExtensionVisitor(ExtensionManagerImpl extensionManager,
                             ExtensionClassLoaderProvider loader,
                             DefaultHookVisitorFactory hookVisitorFactory,
                             TriggerHookRegistry triggerHookRegistry) {
  }

  public void start(ElementStartContext context) {
    super.start(context);
    context.registerChildVisitor("dependencies", createDependenciesVisitor());
    context.registerChildVisitor("classpaths", createClasspathsVisitor());
    context.registerChildVisitor("classpath", createClasspathVisitor());
  }

  protected abstract ElementVisitor createDependenciesVisitor();

  protected abstract ElementVisitor createClasspathsVisitor();

  protected abstract ElementVisitor createClasspathVisitor();
}
