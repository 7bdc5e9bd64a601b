#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by maven-antrun in generate-sources):
# unpacks the AARs that maven-dependency copied to target/aars onto the class path, links the
# app's and the libraries' resources with Debian's aapt into target/resources.ap_ with their R
# classes, writes Robolectric's test_config.properties, and builds the native library stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"

# Committed R classes: aapt must not emit a second copy of these.
COMMITTED="com.obranix.ogerfiles androidx.vectordrawable.animated"

stamp="$T/aar/.unpacked"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aars" -newer "$stamp" -name '*.aar')" ]; then
  for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$T/classes" && jar xf "../../$j"); fi
    done
    # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    fi
  done
  touch "$stamp"
fi

args=() packages=()
for dir in "$T"/aar/*/; do
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -s "$dir/R.txt" ] && [[ " $COMMITTED " != *" $pkg "* ]]; then packages+=("$pkg"); fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

rm -rf "$T/generated-sources/r" "$T/r-all" && mkdir -p "$T/generated-sources/r" "$T/r-all"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/r-all" --extra-packages "$extra"
(cd "$T/r-all" && for p in $COMMITTED; do rm -f "${p//.//}/R.java"; done && cp -r . ../generated-sources/r/)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obranix.ogerfiles
PROPS

if [ -f stubs/native/ogerfiles_native.c ]; then
  gcc -shared -fPIC -O2 -o "$T/native/libogerfiles_native.so" stubs/native/ogerfiles_native.c \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -lz
fi
