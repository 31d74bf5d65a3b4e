#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies put the AARs in
# target/aar (runtime) and target/aar-test (test, which also holds the runtime ones).
# Unpacks each AAR's jars into target/classes (test-only AARs: target/test-classes),
# then compiles all resources with aapt into R sources and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res_args=()
packages=()

# unpack AAR_FILE CLASSES_DIR
unpack() {
    local name dir jar
    name=$(basename "$1" .aar)
    dir="$T/aar-unpacked/$name"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d "$2"
    done
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        # aapt1 does not know aapt2's <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*/values*' \
            -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}

for aar in "$T"/aar/*.aar; do
    unpack "$aar" "$T/classes"
done
for aar in "$T"/aar-test/*.aar; do
    [[ -f $T/aar/$(basename "$aar") ]] || unpack "$aar" "$T/test-classes"
done

assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
# stubs/assets: the stand-in for the web viewer's wrapper page
[[ -d stubs/assets ]] && assets+=(-A stubs/assets)
extra=$(IFS=:; echo "${packages[*]}")
echo "aapt extra packages: $extra"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
