#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: the classes of TARGET/aar go to
# TARGET/classes and those of the test-only TARGET/test-aar to TARGET/test-classes. The app's
# resources are compiled with those of TARGET/aar into TARGET/resources.ap_, each library with an
# R class of its own in TARGET/generated-sources/r.
# Usage: aapt.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")"

# Unpacks AAR into a folder beside it and its classes into CLASSES; prints the folder.
unpack() {
  local dir=${1%.aar}
  rm -rf "$dir"
  unzip -q "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$2"
  fi
  echo "$dir"
}

for aar in "$target"/test-aar/*.aar; do
  unpack "$aar" "$target/test-classes" > /dev/null
done
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ]; then
    # aapt reads an id declared as <item type="id" name="…"/>, not as <id name="…"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's own R class stays src/main/java/am/idrom/ai/R.java, whose ids res/values/public.xml pins.
rm "$target/generated-sources/r/am/idrom/ai/R.java"
