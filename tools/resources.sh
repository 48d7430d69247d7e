#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin):
#   main: unpacks the AAR dependencies listed in target/aars.txt, puts their classes into target/classes,
#         compiles src/main/res with the AARs' res through Debian's aapt into target/resources.ap_, writes the R
#         classes into target/generated-sources/r and Robolectric's test_config.properties.
#   test: puts the classes of the test-scope AARs (target/test-aars.txt) into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack AAR into target/aar/NAME and its classes into $2
  local aar=$1 out=$2 d=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
  mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  echo "$d"
}

if [ "$1" = test ]; then
  main=" $(tr ':' ' ' < $T/aars.txt) "
  for aar in $(tr ':' '\n' < $T/test-aars.txt); do
    [[ "$main" == *" $aar "* ]] || unpack "$aar" $T/test-classes >/dev/null
  done
  exit 0
fi

# R packages that the first commit holds as source keep their own R.java (and ids): aapt must not write them.
own=" $(grep -rl --include=R.java '^public final class R' src/main/java | xargs -r grep -h '^package' | sed 's/package \(.*\);/\1/' | tr '\n' ' ') "
packages=(cz.dorvezo.gui cz.dorvezo.cloudsoftphone cz.dorvezo.libsoftphone)
res=(); assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
for aar in $(tr ':' '\n' < $T/aars.txt); do
  d=$(unpack "$aar" $T/classes)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ -n "$pkg" && "$own" != *" $pkg "* ]] && packages+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    if [ ! -f "$d/.fixed" ]; then
      # aapt 1 does not read three aapt2-era spellings: rewrite them in the unpacked copy
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
      touch "$d/.fixed"
    fi
    res+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi # merged into the app's assets, as in an APK
done

# material refers to ids before it declares them: declare every @+id/ of the AARs' layouts up front
ids=$T/aar-ids/values; mkdir -p $ids
{ echo '<resources>'
  cat /dev/null $(for ((i = 1; i < ${#res[@]}; i += 2)); do find "${res[i]}" -name '*.xml' -path '*/layout*'; done) \
    | grep -o '@+id/[A-Za-z0-9_]*' | sort -u | sed 's#@+id/\(.*\)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > $ids/ids.xml

mkdir -p $T/generated-sources/r $T/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $T/aar-ids \
  "${assets[@]}" -I $FRAMEWORK --custom-package cz.dorvezo.gui.softphone \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cz.dorvezo.gui.softphone
EOF
