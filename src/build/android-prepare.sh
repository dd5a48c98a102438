#!/bin/sh
# Makes the AARs that maven-dependency-plugin copied into target/aars/{compile,test}
# usable by plain Maven, then runs aapt once for the app and all its libraries:
#   - each compile AAR's classes.jar (and libs/*.jar) is unpacked into target/classes,
#     each test AAR's classes.jar (androidx.test:monitor ...) into target/test-classes;
#   - one aapt run over src/main/res plus every AAR's res/ writes R.java for the app
#     and for each library whose classes read their own R class (all with the same
#     ids) into target/generated-sources/r, and the binary resources APK
#     target/resources.ap_ that Robolectric loads
#     (src/test/resources/com/android/tools/test_config.properties points at it).
# Called by exec-maven-plugin from the project directory.
set -eu
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Up to date when the APK is newer than every input (a dependency change touches pom.xml).
if [ -f "$T/resources.ap_" ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res \
        src/main/assets stubs/res src/build "$T/aars" -newer "$T/resources.ap_" 2>/dev/null | head -n 1)" ]; then
    exit 0
fi

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_dirs=""
packages=""
for aar in "$T"/aars/compile/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
    if [ -d "$dir/res" ]; then res_dirs="$res_dirs -S $dir/res"; fi
    # Only libraries whose classes read their own R class need one generated.
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if unzip -p "$dir/classes.jar" | grep -aqF "$(echo "$pkg" | tr . /)/R\$"; then
        packages="$packages $pkg"
    fi
done
for aar in "$T"/aars/test/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" classes.jar -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$T/test-classes"
done

assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
extra=$(printf '%s\n' $packages | sort -u | paste -sd: -)

# -S order is priority order (first wins): the app's res first, so it can override
# any library resource; then the stand-ins' res (stubs/res). --auto-add-overlay lets the later dirs add new resources.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S stubs/res $res_dirs $assets \
    -I "$FRAMEWORK" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"
