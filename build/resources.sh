#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, rewrites the library resources that Debian's aapt 1 rejects, links the app's and the
# libraries' resources into target/resources.ap_ with the libraries' R classes, puts each AAR's
# classes on the class path and writes the config that Robolectric reads its resources from.
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

for f in "$T"/aars/*.aar; do
    n=$(basename "$f" .aar)
    unzip -qo "$f" -d "$T/aar/$n"
    case $n in monitor|espresso-idling-resource) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
    [ -f "$T/aar/$n/classes.jar" ] && unzip -qo "$T/aar/$n/classes.jar" -d "$dest"
    if [ -d "$T/aar/$n/res" ]; then
        rm -rf "$T/aar/$n"/res/*-v31*
        find "$T/aar/$n/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
        find "$T/aar/$n/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
done

libs="material appcompat appcompat-resources core fragment recyclerview coordinatorlayout transition
      viewpager2 drawerlayout cardview constraintlayout lifecycle-runtime lifecycle-viewmodel savedstate
      annotation-experimental"
res=(-S src/main/res)
for l in $libs; do res+=(-S "$T/aar/$l/res"); done
packages=com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.core
packages+=:androidx.fragment:androidx.recyclerview:androidx.coordinatorlayout:androidx.transition
packages+=:androidx.viewpager2:androidx.cardview:androidx.drawerlayout:androidx.constraintlayout.widget
packages+=:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate

aapt package -f -m --auto-add-overlay --no-version-vectors -I "$FW" -M src/main/AndroidManifest.xml \
    "${res[@]}" --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app keeps its own R.java with its fixed ids.
rm -f "$T/generated-sources/r/com/dornebex/poolclub/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.dornebex.poolclub
EOF
