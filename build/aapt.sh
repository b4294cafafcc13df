#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path and compiles the resources
# with Debian's aapt: R classes for the AAR packages, and target/aapt/app.apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aapt $t/aar/x $t/generated-sources/aapt
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/main/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt v1 knows no AAPT2 shorthand <id name="x"/>
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $t/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] && continue
    d=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/aapt/app.apk \
    -J $t/generated-sources/aapt -m --custom-package "${pkgs[0]}" --extra-packages "$extra"
