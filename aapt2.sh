#!/usr/bin/env bash
# Compiles and links the app's resources (and the apklibs' ones) with aapt2 for Robolectric.
# The ids come from the first commit's R.java (stable ids), which stays the compiled R of the app.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/res $T/generated-sources/r && mkdir -p $T/res $T/generated-sources/r
awk '/static final class/ {t=$5} /public static final int / && !/\[\]/ && t!="styleable" {gsub(";","",$7); printf "com.norlanix.manping:%s/%s = 0x%08x\n", t, $5, $7}' \
    src/main/java/com/norlanix/manping/R.java > $T/res/stable-ids.txt
aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 compile --dir $T/aar/pulltorefresh/res -o $T/res/pulltorefresh.zip
aapt2 compile --dir $T/aar/viewpagerindicator/res -o $T/res/viewpagerindicator.zip
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
    --stable-ids $T/res/stable-ids.txt --auto-add-overlay \
    --extra-packages com.handmark.pulltorefresh.library:com.viewpagerindicator \
    --java $T/generated-sources/r $T/res/pulltorefresh.zip $T/res/viewpagerindicator.zip $T/res/app.zip
# the app's own R and Manifest are the first commit's, in src/main/java
rm $T/generated-sources/r/com/norlanix/manping/R.java $T/generated-sources/r/com/norlanix/manping/Manifest.java
