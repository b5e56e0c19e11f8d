#!/bin/bash
# Run by mvn (generate-sources) after dependency:copy-dependencies put every AAR in target/aar:
# AAR classes.jar -> target/classes; aapt -> R.java (app + every library package) + target/resources.ap_
set -euo pipefail
cd "$(dirname "$0")"
T=target; FW=/usr/share/android-framework-res/framework-res.apk
RES=(-S src/main/res); PKGS=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: some AARs have no res/
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf $T/classes/META-INF
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -M src/main/AndroidManifest.xml "${RES[@]}" -I $FW -J $T/generated-sources/r -F $T/resources.ap_
