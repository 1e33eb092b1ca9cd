// Stand-in for the IDE platform, which cannot be had: the registry of the hooks that trigger the
// loading of extensions. The stand-in has no hooks.
package oracle.ideimpl.extension;

public class TriggerHookRegistry {
}
