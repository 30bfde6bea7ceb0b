#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt (v1), beside the AARs that Maven copied.

Run by Maven in generate-sources: python3 build/aapt.py <framework-res.apk> <android-all jar>
- unpacks each AAR of target/aars: its classes go to target/classes, its res to target/aar/<name>/res,
  rewritten where aapt v1 can't read it;
- builds a tiny second framework package with the android attrs and colours that the libraries name
  and API 29's framework-res.apk lacks, at their ids in the android-all jar (API 35);
- pins each resource of src/main/res that the first commit's R.java names to that id (a public.xml
  written into a copy of the res, target/app-res);
- packages that res over the libraries' res into target/resources.ap_ and writes the libraries'
  R classes to target/generated-sources/aapt;
- fails if a resource of the app carries another id than the first commit's R.java gives it, then
  drops aapt's app R so that R.java is the one compiled;
- writes Robolectric's test_config.properties.
"""
import io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK, ANDROID_JAR = sys.argv[1], sys.argv[2]
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
GEN = os.path.join(T, "generated-sources/aapt")


def fix_values(text, macros):
    text = re.sub(r'<macro name="[^"]*">.*?</macro>', "", text, flags=re.S)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr (?:format="[^"]*" )?name="(android:[^"]*)"(?: format="[^"]*")?\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)


def copy_res(src, dst):
    macros = {}
    for base, _, files in os.walk(src):
        for f in files:
            if f.endswith(".xml") and os.path.basename(base).startswith("values"):
                with open(os.path.join(base, f), encoding="utf-8") as fh:
                    macros.update(re.findall(r'<macro name="([^"]*)">(.*?)</macro>', fh.read(), flags=re.S))
    for base, _, files in os.walk(src):
        rel = os.path.relpath(base, src)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            s, d = os.path.join(base, f), os.path.join(dst, rel, f)
            if not f.endswith(".xml"):
                shutil.copy(s, d)
                continue
            with open(s, encoding="utf-8") as fh:
                text = fh.read()
            if os.path.basename(base).startswith("values"):
                text = fix_values(text, macros)
            else:
                text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text).replace('"@id/', '"@+id/')
            with open(d, "w", encoding="utf-8") as fh:
                fh.write(text)


def unpack_aars():
    res_dirs, packages = [], []
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(os.listdir(os.path.join(T, "aars"))):
        name = aar[:-4]
        with zipfile.ZipFile(os.path.join(T, "aars", aar)) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                        for member in jar.namelist():
                            if member.startswith("META-INF/versions/") or member.endswith(".kotlin_module"):
                                continue
                            jar.extract(member, classes)
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if res:
                raw = os.path.join(T, "aar", name, "raw")
                z.extractall(raw, res)
                copy_res(os.path.join(raw, "res"), os.path.join(T, "aar", name, "res"))
                res_dirs.append((name, os.path.join(T, "aar", name, "res")))
    # Material first, then AppCompat: they override the libraries below them.
    order = lambda item: (not item[0].startswith("material-"), not item[0].startswith("appcompat-1"), item[0])
    return [d for _, d in sorted(res_dirs, key=order)], packages


def extra_framework(res_dirs):
    """aapt -x gives package id 0x01; public.xml pins each entry to its real id."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    have = set(re.findall(r"spec resource 0x\w+ android:(\w+/\w+)", dump))
    ids = {}
    for rtype in ("attr", "color"):
        out = subprocess.run(["javap", "-constants", "-cp", ANDROID_JAR, f"android.R${rtype}"],
                             capture_output=True, text=True, check=True).stdout
        ids.update({(rtype, n): int(v) for n, v in re.findall(r"int (\w+) = (-?\d+);", out)})
    wanted = set()
    for res in res_dirs:
        for base, _, files in os.walk(res):
            for f in (f for f in files if f.endswith(".xml")):
                with open(os.path.join(base, f), encoding="utf-8") as fh:
                    text = fh.read()
                wanted.update(("color", n) for n in re.findall(r"@android:color/(\w+)", text))
                wanted.update(("attr", n) for n in re.findall(r'(?:\?android:(?:attr/)?|"android:|\bandroid:)(\w+)', text))
    missing = sorted((k for k in wanted if k in ids and f"{k[0]}/{k[1]}" not in have), key=lambda k: ids[k])
    d = os.path.join(T, "framework-extra")
    os.makedirs(os.path.join(d, "res/values"), exist_ok=True)
    with open(os.path.join(d, "AndroidManifest.xml"), "w") as fh:
        fh.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    lines = ["<resources>"]
    for rtype, name in missing:
        lines.append(f'<attr name="{name}" format="float"/>' if rtype == "attr" else f'<color name="{name}">#000</color>')
        lines.append(f'<public type="{rtype}" name="{name}" id="0x{ids[(rtype, name)] & 0xffffffff:08x}"/>')
    lines.append("</resources>")
    with open(os.path.join(d, "res/values/values.xml"), "w") as fh:
        fh.write("\n".join(lines) + "\n")
    apk = os.path.join(d, "framework-extra.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
                    "-S", os.path.join(d, "res"), "-I", FRAMEWORK, "-F", apk], check=True)
    return apk


def fields(path):
    with open(path, encoding="utf-8") as fh:
        text = fh.read()
    found, cls = {}, None
    for line in text.splitlines():
        m = re.search(r"class (\w+)", line)
        if m:
            cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and cls:
            found[f"{cls}.{m.group(1)}"] = int(m.group(2), 16)
    return found


def pin_app_res(ids):
    """Copies src/main/res to target/app-res with a values/public.xml that pins R.java's ids."""
    dst = os.path.join(T, "app-res")
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(APP_RES, dst)
    found = set()
    for base, _, files in os.walk(APP_RES):
        rtype = os.path.basename(base).split("-")[0]
        for f in files:
            with open(os.path.join(base, f), "rb") as fh:
                text = fh.read().decode("utf-8", "replace") if f.endswith(".xml") else ""
            found.update(("id", n) for n in re.findall(r'"@\+id/(\w+)"', text))
            if rtype != "values":
                found.add((rtype, f.split(".")[0]))
                continue
            for kind, name in re.findall(r'<(string|color|style|string-array|drawable)\s+name="([^"]+)"', text):
                found.add(("array" if kind == "string-array" else kind, name))
    pinned = [(t, n) for t, n in sorted(found) if t + "." + n.replace(".", "_") in ids]
    # aapt v1 knows an id of a layout only after the values: each pinned id is declared here too.
    pins = [f'<item type="id" name="{n}"/>' for t, n in pinned if t == "id"]
    pins += [f'<public type="{t}" name="{n}" id="0x{ids[t + "." + n.replace(".", "_")]:08x}"/>' for t, n in pinned]
    with open(os.path.join(dst, "values/public.xml"), "w", encoding="utf-8") as fh:
        fh.write("<resources>\n" + "\n".join(pins) + "\n</resources>\n")
    return dst


def main():
    for d in ("aar", "framework-extra"):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    res_dirs, packages = unpack_aars()
    extra = extra_framework(res_dirs)
    kept = fields(os.path.join(ROOT, "src/main/java/com/telverel/sms/R.java"))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-S", pin_app_res(kept)]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-I", extra, "-J", GEN, "--extra-packages", ":".join(sorted(set(packages))),
            "-F", os.path.join(T, "resources.ap_")]
    out = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in out.stderr.splitlines() if "entry index" not in l and "entryCount" not in l]
    if out.returncode != 0:
        sys.exit("aapt failed:\n" + "\n".join(errors))

    generated = os.path.join(GEN, "com/telverel/sms/R.java")
    made = fields(generated)
    wrong = [f"{k}: R.java 0x{v:08x}, aapt 0x{made[k]:08x}" for k, v in kept.items() if k in made and made[k] != v]
    if wrong:
        sys.exit("resources off their R.java ids:\n" + "\n".join(wrong))
    os.remove(generated)

    conf = os.path.join(T, "test-config/com/android/tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as fh:
        fh.write(f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
                 f"android_merged_manifest={MANIFEST}\nandroid_custom_package=com.telverel.sms\n")


main()
