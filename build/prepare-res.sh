#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar/{main,test}: their classes go to
# target/classes (test-only ones to target/test-classes); their res/ and assets/ go with the
# app's into Debian's aapt, which makes target/resources.ap_ and the R.java files.
set -e
T=target; X=$T/aar-x; R=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $X $R $T/assets && mkdir -p $X/ids/values $R $T/assets $T/classes $T/test-classes \
  $T/generated-test-resources/com/android/tools
resdirs=(); pkgs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  case $aar in $T/aar/test/*) [ -f $T/aar/main/$(basename "$aar") ] && continue;; esac
  d=$X/$(basename "$aar" .aar); unzip -q -o "$aar" -d "$d"
  out=$T/classes; case $aar in $T/aar/test/*) out=$T/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -x 'META-INF/*' -d $out 2>/dev/null || [ $? = 11 ]  # 11: no META-INF
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt v1 knows API 29 at most, and no AAPT2-era constructs
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    resdirs+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); pkgs+=($p)
    cat "$d/R.txt" >> $X/$p.txt
  fi
done
# aapt v1 rejects "@id/x" before "@+id/x": declare every library id up front
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' $X/*/res | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > $X/ids/values/ids.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${resdirs[@]}" -S $X/ids -A $T/assets -F $T/resources.ap_ -J $R \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --output-text-symbols $T
# each library's R keeps only the symbols of its R.txt (javac is much faster)
for p in "${pkgs[@]}"; do
  f=$R/${p//./\/}/R.java
  awk 'NR==FNR { k[$2" "$3]=1; next }
    /^ *\/\*/ { c=1 } c { if (/\*\//) c=0; next }
    /static final class / { cls=$5; skip=0; print; next }
    /static final int/ { n=$0; sub(/ *=.*/, "", n); sub(/.* /, "", n); skip=!k[cls" "n] }
    /^ ? ? ? ?};?$/ { skip=0 }
    !skip' $X/$p.txt $f > $f.new && mv $f.new $f
done
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.solrero.solrero
EOF
