#!/usr/bin/env bash
# Gives the library what an app's Android build would give it, under target/:
# - react-native/classes.jar: React Native's Java API, from the Android build that the npm
#   registry's react-native package carries as a Maven repository;
# - generated-test-sources/react-r: com.facebook.react.R, made from that build's R.txt with
#   application ids, as an app build makes it (tests only);
# - resources.apk and test-config/com/android/tools/test_config.properties: src/main (and the
#   tests' own src/test/res) compiled by Debian's aapt, for Robolectric's binary resources.
set -euo pipefail
cd "$(dirname "$0")/.."
version=0.66.5
rn=target/react-native
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$rn/classes.jar" ]; then
    rm -rf "$rn"
    mkdir -p "$rn"
    aar=package/android/com/facebook/react/react-native/$version/react-native-$version.aar
    (cd "$rn" && npm pack --silent "react-native@$version" >/dev/null \
        && tar xzf "react-native-$version.tgz" "$aar" \
        && unzip -q -o "$aar" classes.jar R.txt \
        && rm -rf package "react-native-$version.tgz")
fi

r=target/generated-test-sources/react-r/com/facebook/react
mkdir -p "$r"
sort -k2,2 -s "$rn/R.txt" | awk '
    BEGIN { print "package com.facebook.react;\n\npublic final class R {" }
    $2 != type { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
    $1 == "int[]" { $1 = $2 = ""; sub(/^ +/, ""); name = $1; $1 = ""; print "        public static final int[] " name " =" $0 ";"; next }
    $2 == "styleable" { print "        public static final int " $3 " = " $4 ";"; next }
    { printf "        public static final int %s = 0x%08x;\n", $3, 2130706432 + NR }
    END { print "    }\n}" }' > "$r/R.java"

aapt package -f -M src/main/AndroidManifest.xml -S src/test/res -S src/main/res --auto-add-overlay \
    -I "$framework" -F target/resources.apk
config=target/test-config/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.reactlibrary
PROPERTIES
