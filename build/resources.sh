#!/usr/bin/env bash
# Links the app's resources and those of its Android libraries with Debian's aapt.
# Maven copies the AARs into target/aars; this unpacks them, puts their classes in target/classes,
# pins the app's resource ids to the values of src/main/java/.../R.java, and writes the library R
# classes and target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_R=src/main/java/com/belvifen/whatsappstatuts/R.java
rm -rf "$T/aar" "$T/public-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/public-res/values" "$T/generated-sources/r"

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$T/classes" -x "META-INF/*" 2>&1 | grep -v '^caution' || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt wants <item type="id"/> where newer tools accept <id/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Public ids: every entry of R.java whose resource exists under src/main/res keeps its number.
python3 - "$APP_R" > "$T/public-res/values/public.xml" <<'PY'
import os, re, sys, glob
src = open(sys.argv[1], encoding='utf-8').read()
res = 'src/main/res'
values = ''.join(open(p, encoding='utf-8').read() for p in glob.glob(res + '/values*/*.xml'))
xml = ''.join(open(p, encoding='utf-8').read() for p in glob.glob(res + '/*/*.xml'))
def exists(t, n):
    if t == 'id':
        return re.search(r'@\+id/%s"|type="id" name="%s"' % (n, n), xml) is not None
    if t in ('color', 'string', 'style', 'array', 'dimen'):
        names = {n, n.replace('_', '.')}
        tags = {'color': 'color', 'string': 'string', 'style': 'style', 'array': '[a-z-]*array', 'dimen': 'dimen'}[t]
        if any(re.search(r'<%s name="%s"' % (tags, re.escape(x)), values) for x in names):
            return True
    return bool(glob.glob('%s/%s*/%s.*' % (res, t, n)))
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for block in re.finditer(r'class (\w+) \{(.*?)\n    \}', src, re.S):
    t = block.group(1)
    for name, val in re.findall(r'int (\w+) = (\d+);', block.group(2)):
        if exists(t, name):
            real = name
            if t == 'style' and not re.search(r'<style name="%s"' % name, values):
                real = name.replace('_', '.')
            if t == 'id':  # ids that only layouts create (@+id) need a definition here
                print('  <item type="id" name="%s"/>' % real)
            print('  <public type="%s" name="%s" id="0x%08x"/>' % (t, real, int(val)))
print('</resources>')
PY

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$T/public-res" "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA"
# The app's own R is the one in src/main/java.
rm -f "$T/generated-sources/r/com/belvifen/whatsappstatuts/R.java"
