#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root: puts the AARs' classes on the class path
# (target/classes) and lets Debian's aapt make R.java and the resources file (.ap_) that
# Robolectric reads, as the Android Gradle plugin would.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aars-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"

res_args=()
packages=com.wellebex.fnlibrary
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$OLDPWD/$jar")
    done
    rm -rf "$target/classes/META-INF"
    if [ -d "$dir/res" ]; then
        # aapt 1 knows only the long form of an id item.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages=$packages:$package
done

# androidx.core names android:lStar (API 31), which the API 29 framework-res lacks: a tiny
# package "android" gives it its real id.
lstar=$target/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk" 2>&1 \
    | { grep -v 'ResourceType' || true; }

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -I "$lstar/lstar.apk" -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$packages" 2>&1 | { grep -v 'ResourceType' || true; }
