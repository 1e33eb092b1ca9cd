#!/usr/bin/env bash
# Starts Equinox with its console (osgi>) on the oracle.ide.osgi bundle that `mvn package` built.
#
# Usage: ./run.sh [-Dname=value ...] [bundle[@start] ...]
#   bundle        the path of a bundle of your own (a jar or a folder); it is installed before
#                 oracle.ide.osgi starts. With @start it is started as well.
#   -Dname=value  a system property of the run, e.g. -Dide.theme=<theme bundle> or the
#                 property that an external:$name$ entry of a Bundle-ClassPath names.
set -e
here=$(cd "$(dirname "$0")" && pwd)
run="$here/target/run"
[ -f "$here/target/oracle.ide.osgi.jar" ] || { echo "Build first: mvn package" >&2; exit 1; }

props=()
bundles=""
for arg in "$@"; do
  case "$arg" in
    -D*) props+=("$arg") ;;
    *)
      path=${arg%%@*}
      [ -e "$path" ] || { echo "No bundle at $path" >&2; exit 1; }
      bundles="${bundles}reference:file:$(cd "$(dirname "$path")" && pwd)/$(basename "$path")${arg#"$path"}, "
      ;;
  esac
done

mkdir -p "$run/configuration"
sed "s|^osgi.bundles=|osgi.bundles=$bundles|" "$here/run/config.ini" > "$run/configuration/config.ini"
cd "$run"
exec java "${props[@]}" -Dosgi.java.profile="jar:file:$run/org.eclipse.osgi.jar!/JavaSE-1.8.profile" \
  -jar org.eclipse.osgi.jar -console -configuration configuration -clean
