#!/usr/bin/env bash
# Run by Maven (antrun) in generate-sources: unpacks the AndroidX AARs that
# dependency:copy-dependencies put in <target>/aars, puts their classes on the class
# path and links the app's resources with theirs through Debian's aapt. The AARs' R
# classes go to <target>/generated-sources/r; com.dorrorix.mobile.R stays the
# hand-kept src/main/java one. The linked resources land in <target>/app.ap_ for
# Robolectric.
set -euo pipefail
target=$1
unpacked=$target/aar
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

resDirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -qo "$aar" -d "$dir"
    # androidx.test (monitor, espresso) comes with Robolectric, so only the tests see it.
    classes=$target/classes
    [[ $name == monitor-* || $name == espresso-* ]] && classes=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt 1 reads <id name=…/> only as <item type="id" …/>, and its framework-res
        # (API 29) has no android:lStar, so core's use becomes a local attribute.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        resDirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${resDirs[@]}" \
    -J "$gen" --custom-package "${packages[0]}" --extra-packages "$extra" \
    -F "$target/app.ap_"
