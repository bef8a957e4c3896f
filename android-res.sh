#!/bin/sh
# Android resource step of the plain-Maven build, run by exec-maven-plugin in generate-sources after
# maven-dependency-plugin:copy-dependencies has copied every AAR (transitively, all scopes) to <target>/aars/.
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into <target>/classes, where javac, surefire
#     and Robolectric see them;
#  2. runs aapt (v1, Debian package "aapt") over the app's res/ plus every AAR's res/: the app's R.java
#     and the compiled resources apk that Robolectric's binary resource mode reads;
#  3. writes a small R for each library package (except androidx.cardview, whose R is a kept source);
#  4. writes com/android/tools/test_config.properties, the file AGP normally hands to Robolectric.
# Needs: aapt, android-framework-res, unzip (apt-get install -y aapt android-framework-res unzip).
# Usage: android-res.sh <build directory> <app package>     (run from the project directory)
set -eu
target=$(cd "$1" && pwd)
app_pkg=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

exploded=$target/aar-exploded
ids=$target/aapt-ids/res
gen=$target/generated-sources/r
rm -rf "$exploded" "$ids" "$gen"
mkdir -p "$exploded" "$ids/values" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# 1. unpack the AARs
set -- -S src/main/res          # aapt's -S list; the first (the app's own res) wins over the libraries
pkgs=
for aar in "$target"/aars/*.aar; do
  dir=$exploded/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  rm -f "$aar"                  # copy-dependencies copies afresh next build: no stale versions pile up
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then set -- "$@" -S "$dir/res"; fi
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case "$pkg" in
    ""|"$app_pkg"|androidx.cardview) ;;
    *) pkgs="$pkgs $pkg" ;;
  esac
done

# 2. make the AARs' resources digestible for aapt v1, then run it
# aapt v1 knows the framework up to API 29 only: drop resources qualified for API 30 and later.
find "$exploded" -path '*/res/*' -type d -regex '.*-v[3-9][0-9]' -prune -exec rm -rf {} +
# AAPT2-isms in newer AARs: <id name="x"/> (lifecycle, savedstate), a format on an android: attribute in
# a declare-styleable (constraintlayout 2.x), a percentage <dimen> (material 1.6).
find "$exploded" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
# AAPT2 accepts @id/x before (or without) any @+id/x; aapt v1 does not (material's layouts do that):
# declare every @+id used anywhere as an id resource.
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$exploded"/*/res src/main/res | sed 's#@+id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$ids/values/ids.xml"
set -- "$@" -S "$ids"
if [ -d src/main/assets ]; then set -- "$@" -A src/main/assets; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "$@" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_"

# 3. library R classes. Each library's code reads its own <package>.R; give it one whose inner classes
# extend the app's (the JVM resolves inherited static fields), so all share the app's final ids.
# (aapt --extra-packages would write a full copy of the app's R per package: ~60 x 2 MB of source.)
app_r=$gen/$(echo "$app_pkg" | tr . /)/R.java
sed -i 's/public static final class /public static class /' "$app_r"
types=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$app_r")
write_r() {  # write_r <package> <source root>
  mkdir -p "$2/$(echo "$1" | tr . /)"
  { echo "package $1;"
    echo "public final class R {"
    for t in $types; do echo "    public static class $t extends $app_pkg.R.$t {}"; done
    echo "}"; } > "$2/$(echo "$1" | tr . /)/R.java"
}
for pkg in $(printf '%s\n' $pkgs | sort -u); do write_r "$pkg" "$gen"; done

# 4. what AGP gives Robolectric (keys read by Robolectric 4.18.1's DefaultManifestFactory)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
EOF
