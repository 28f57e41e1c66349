#!/usr/bin/env bash
# Packages the app's resources with the libraries' ones by Debian's aapt (v1), as Gradle's
# Android plugin would: unzips the AARs that Maven copied to target/aars, puts their classes on
# the class path (target/classes), rewrites what aapt v1 can't read in their res, keeps the ids of
# the checked-in R.java files through a public.xml, writes the libraries' R classes to
# target/generated-sources/r and tells Robolectric where the packaged resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
AARS=$T/aars
RES=$T/res
GEN=$T/generated-sources/r
mkdir -p "$T/classes" "$RES" "$GEN" "$T/test-classes/com/android/tools"
rm -rf "$RES"/* "$GEN"/*

pkgs=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  # a library whose classes read its own R gets that R generated
  if [ -f "$dir/classes.jar" ]; then
    while read -r p; do pkgs+=("$p"); done < <(unzip -p "$dir/classes.jar" | grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' | sed 's#/R\$.*##' | sort -u | tr / .)
  fi
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$RES/$name"
  fi
done

# aapt v1 (API 29) reads neither newer qualifiers nor these newer forms
find "$RES" -maxdepth 2 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
macros=$T/macros.sed
: > "$macros"
grep -rhoP '<macro name="[^"]+">[^<]*</macro>' "$RES" | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s~@macro/\1([^a-z0-9_]|$)~\2\\1~g#' >> "$macros" || true
find "$RES" -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e '/<macro name=/d' \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' \
  -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' \
  -e '/<attr name="android:lStar"\/>/d'
find "$RES" -name '*.xml' -print0 | xargs -0 sed -i -E -f "$macros"
find "$RES" -path '*/layout*/*.xml' -print0 | xargs -0 sed -i 's#"@id/#"@+id/#g'

# the ids of the checked-in R classes (attr and styleable can't be kept by aapt v1)
PUB=$T/public/values
mkdir -p "$PUB"
awk '
  /public static final class/ { type = $5; next }
  /public static int/ && type != "attr" && type != "styleable" {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    if (type == "id") ids[name] = 1
    if (!(type "/" name in seen)) { seen[type "/" name] = 1; print "  <public type=\"" type "\" name=\"" name "\" id=\"" id "\"/>" }
  }
  END { for (n in ids) print "  <item type=\"id\" name=\"" n "\"/>" }
' src/main/java/com/example/messapp/R.java src/main/java/androidx/viewpager/R.java \
  | { echo '<resources>'; cat; echo '</resources>'; } > "$PUB/public.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v -x -e android -e androidx.viewpager -e com.example.messapp | paste -sd: -)
libres=()
for d in "$RES"/*; do libres+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$T/public" -S src/main/res "${libres[@]}" \
  -J "$GEN" -F "$T/messapp.ap_" --extra-packages "$extra"

# the checked-in R classes are the app's and viewpager's
rm -f "$GEN/com/example/messapp/R.java" "$GEN/androidx/viewpager/R.java"
find "$GEN" -name R.java -print0 | xargs -0 sed -i -E \
  's#^(\s*)public static int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar = \2;#'

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/messapp.ap_
android_custom_package=com.example.messapp
EOF
