#!/usr/bin/env bash
# Builds emoticonapp.apk (the stand-in installed emoticon app) from the server's sample images.
set -euo pipefail
cd "$(dirname "$0")"
I=../server/data/images
T=$(mktemp -d)
mkdir -p $T/res/drawable $T/res/raw
cp $I/emo_smile.png $T/res/drawable/emo_1.png
cp $I/emo_wink.gif $T/res/drawable/emo_2.gif
cp $I/cat_emoticon.png $T/res/drawable/icon.png
cp $I/emo_tear.png $T/res/raw/pic_1.png
cp $I/emo_smile.png $T/res/raw/pic_2.png
aapt2 compile --dir $T/res -o $T/res.zip
aapt2 link -o emoticonapp.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest AndroidManifest.xml --stable-ids stable-ids.txt $T/res.zip
rm -rf $T
