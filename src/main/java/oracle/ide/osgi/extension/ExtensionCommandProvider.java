/*
 * Adds extension diagnostics to the Equinox console: each public method whose name starts with an
 * underscore is a console command that reads its arguments from the CommandInterpreter and prints
 * results back to it. Commands consult the IDE extension registry, plus the bundle registry and
 * PackageAdmin held by Platform, and call Diagnostics for class path checks. Each private append
 * helper holds one command's usage text, reused both by getHelp and by the usage messages printed
 * when arguments are missing.
 */
package oracle.ide.osgi.extension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ide.extension.Extension;

import oracle.ide.ExtensionRegistry;
import oracle.ide.osgi.Platform;
import oracle.ide.osgi.extension.internal.ClassLoaderProxy;
import oracle.ide.osgi.util.Diagnostics;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.ExportedPackage;

public class ExtensionCommandProvider implements CommandProvider {
  public ExtensionCommandProvider() {
  }

  private StringBuffer appendLoad(StringBuffer buf) {
    return buf.append("\tload - loads an Oracle extension. Parameters: <extension id> \n");
  }

  private StringBuffer appendCLoad(StringBuffer buf) {
    return buf.append("\tcload - classloads a class. Parameters: <fully qualifed class name> <extension or bundle id> \n");
  }

  private StringBuffer appendPkg(StringBuffer buf) {
    return buf.append("\tpkg - list all bundles that export a given package. Parameters: <fully qualified package name> \n");
  }

  private StringBuffer appendVerify(StringBuffer buf) {
    return buf.append("\tverify - finds class space violations for a bundle. Parameters: classPath OR classSpace <bundle id> \n");
  }

  private StringBuffer appendBundleOf(StringBuffer buf) {
    return buf.append("\tbundleOf - finds the bundle of the jar specified. Parameters: < file name> ");
  }
  
  /**
   * Concatenates the five usage lines in a fixed order; the bundleOf line carries no trailing
   * newline.
   */
  public String getHelp() {
    StringBuffer buffer = new StringBuffer();
    appendLoad(buffer);
    appendCLoad(buffer);
    appendPkg(buffer);
    appendVerify(buffer);
    appendBundleOf(buffer);
    return buffer.toString();
  }

  private Extension findExtension(String extId) {
    return ExtensionRegistry.getExtensionRegistry().findExtension(extId);
  }

  /**
   * Forces the named extension to load fully, then reports the registry's isFullyLoaded state, so
   * a failed load shows up as "not fully loaded".
   */
  public void _load(CommandInterpreter ci) {
    String extid = ci.nextArgument();
    if (extid == null) {
      ci.println("Usage: " + appendLoad(new StringBuffer()).toString());
      return;
    }

    Extension extension = findExtension(extid);
    if (extension == null) {
      ci.println(extid + " is not a valid extension id ");
      return;
    }

    ExtensionRegistry.getExtensionRegistry().fullyLoadExtension(extension);
    ci.println("Extension " + extid + " is " +
      (ExtensionRegistry.getExtensionRegistry().isFullyLoaded(extid) ?
       "" : "not ") +
      "fully loaded");
  }

  /**
   * Takes the class name first and the id second; both are required.
   */
  public void _cload(CommandInterpreter ci) {
    String classid = ci.nextArgument();
    String extid = ci.nextArgument();

    if (classid == null || extid == null) {
      ci.println("Usage: " + appendCLoad(new StringBuffer()).toString());
      return;
    }

    Extension extension = findExtension(extid);
    // An id unknown to the extension registry is retried as a bundle symbolic name, and the class
    // is loaded through that bundle.
    if (extension == null) {
      BundleRegistry bundleRegistry = Platform.getBundleRegistry();
      Bundle bundle = bundleRegistry.findBundle(extid);
      if (bundle == null) {
        ci.println("Bundle " + extid + " was not a known OSGi bundle");
      }

      if (bundle != null) {
        try {
          Class clazz = bundle.loadClass(classid);
          ci.println(clazz + " classloaded by classloader of " + extid);
        }
        catch (ClassNotFoundException e) {
          ci.println("Failed to load class " + classid +
            " using the classloader of " + extid + " -> " + e.getMessage());
          // A failed bundle load prints both the message and the trace; the extension path below
          // prints only the trace.
          ci.printStackTrace(e);
        }
      }
    }
    else {
      // For a known extension its own loader is used, and Class.forName with true also runs the
      // class's static initializers.
      ClassLoader classLoader =
          ClassLoaderProxy.findOrCreateLoader(extid);

      try {
        Class clazz = Class.forName(classid, true, classLoader);
        ci.println(clazz.getName() + " classloaded by classloader of " + extid);
      }
      catch (ClassNotFoundException e) {
        ci.printStackTrace(e);
      }
    }
  }

  public void _pkg(CommandInterpreter ci) {
    String packageFQN = ci.nextArgument();

    if (packageFQN == null) {
      ci.println("Usage: pkg <package id>");
      return;
    }
    ExportedPackage[] exportedPackages =
      Platform.getPackageAdmin().getExportedPackages(packageFQN);

    // A null array means no bundle exports the package, and nothing is printed in that case.
    if (exportedPackages != null) {
      for (ExportedPackage expPackage :
           exportedPackages) {
        Bundle bundle = expPackage.getExportingBundle();

        ci.println(bundle);
      }
    }
  }

  public void _verify(CommandInterpreter ci) {
    List<Diagnostics.Violation> violators = new ArrayList<Diagnostics.Violation>();
    String verificationType = ci.nextArgument();
    // With no argument the class path is checked; options are compared case-insensitively, so
    // classPath, CP and cp all match.
    if (verificationType == null || "classpath".equals(verificationType.toLowerCase()) ||
        "cp".equals(verificationType.toLowerCase())) {
      ci.println("Verifying the class path ...");
      violators.addAll(Diagnostics.verifyClassPath());
    }
    else if ("classspace".equals(verificationType.toLowerCase()) ||
        "cs".equals(verificationType.toLowerCase())) {
      String bundleSymbolicName = ci.nextArgument();
      // Omitting the bundle name checks every registered bundle and pools all their violations
      // into one report.
      if (bundleSymbolicName == null) {
        ci.println("Verifying the class space of all bundles ...");
        for (Bundle b : Platform.getBundleRegistry().getBundles()) {
          ci.println("Verifying " + b);
          violators.addAll(Diagnostics.verifyClassSpace(b));
        }
      }
      else {
        ci.println("Verifying the class space of " + bundleSymbolicName + " ...");
        Bundle bundle = Platform.getBundleRegistry().findBundle(bundleSymbolicName);
        if (bundle == null) {
          ci.println("Bundle " + bundleSymbolicName + " not found");
          return;
        }
        violators.addAll(Diagnostics.verifyClassSpace(bundle));
      }
    }
    else {
      ci.println("Unsupported option. Valid options are 'classPath' " +
        "(or 'cp') or 'classSpace (or cs) <bundle name>'");
      return;
    }

    // Violations are numbered from 1 in the order they were collected.
    if (violators.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for ( int i = 0; i < violators.size(); i++) {
        Diagnostics.Violation violator = violators.get(i);
        sb.append("Violation " + (i + 1) + ": \t" + violator.displayString() + "\n\n");
      }
      ci.println("Bundle class path duplications found:\n\n" + sb.toString());
    }
    else {
      ci.println("No violations found");
    }
  }

  public void _bundleOf(CommandInterpreter ci) {
    String nextArg = ci.nextArgument();
    if (nextArg == null) {
      ci.println("Usage: bundleOf < file name>");
      return;
    }
    // The argument is trimmed for this search but not for the jar-name fallback below.
    Collection<Diagnostics.BundleInfo> bundleInfos =
      Diagnostics.allBundlesThatContain(nextArg.trim());

    if (bundleInfos.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for (Diagnostics.BundleInfo bi : bundleInfos) {
        sb.append(bi).append("\n");
      }
      ci.println(sb.toString());
    }
    else {
       //maybe this is a jar file and we can find the bundle based on the name?
        int indexOfJarExtension = nextArg.toLowerCase().indexOf(".jar");
        // The name is cut at the first .jar, found case-insensitively, and tried as a symbolic
        // name first as given and then lowercased: Foo.Bar.JAR gives Foo.Bar, then foo.bar.
        if (indexOfJarExtension != -1) {
           String fileNameWithoutFileExtension = nextArg.substring(0, indexOfJarExtension);
            BundleRegistry br = Platform.getBundleRegistry();
            Bundle bundleById = br.findBundle(fileNameWithoutFileExtension);
            if (bundleById == null) {
              bundleById = br.findBundle(fileNameWithoutFileExtension.toLowerCase());
            }
            if (bundleById != null) {
              ci.println(bundleById.getSymbolicName());
              return;
            }
            
        }
        // Reached both when the name contains no .jar and when neither bundle lookup succeeds.
        ci.println("No bundles expose the file");
    }
  }
}
