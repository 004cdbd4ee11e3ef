#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run by the pom before compiling: each AAR that Maven
# copied to target/aar has its classes.jar unpacked onto the class path and its res linked, and
# Debian's aapt makes R (for the app and every library package) and target/resources.ap_, the
# resources that Robolectric loads.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    case $(basename "$d") in
        androidx.test*) unzip -qo "$d/classes.jar" -d $t/test-classes -x 'META-INF/*' ;;
        *)
            unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
            if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
            ;;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
