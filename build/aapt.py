#!/usr/bin/env python3
"""Unpacks the AARs and links src/main/res with Debian's aapt against framework-res.apk.

Each AAR's classes.jar (and libs/*.jar) is unpacked into the class output, since
Maven puts no AAR on a class path. The AARs' res/ folders are overlays; their R classes are generated
for javac. The app's own R stays src/main/java/nz/melredex/onlineorder/R.java
(res/values/public.xml holds its ids), so aapt's copy of it is removed.
usage: aapt.py <basedir> <aar dir> <generated R dir> <resource apk> <classes dir>
"""
import io, os, re, subprocess, sys, zipfile

base, aars, gen, apk, classes = sys.argv[1:6]
for aar in sorted(os.listdir(aars)):
    if not aar.endswith(".aar"):
        continue
    lib = os.path.join(aars, aar[:-4])
    with zipfile.ZipFile(os.path.join(aars, aar)) as z:
        z.extractall(lib)
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(z.read(name))).extractall(classes)
    # aapt 1 refuses a format on an android: attribute inside a declare-styleable,
    # and an @id that a layout names before it declares it
    for folder, _, files in os.walk(os.path.join(lib, "res")):
        for f in files:
            path = os.path.join(folder, f)
            if not f.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
            if "layout" in os.path.basename(folder):
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)
res_args, packages = [], []
for name in sorted(os.listdir(aars)):
    lib = os.path.join(aars, name)
    if not os.path.isdir(lib):
        continue
    manifest = os.path.join(lib, "AndroidManifest.xml")
    if not os.path.isfile(manifest):
        continue
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    if os.path.isdir(os.path.join(lib, "res")):
        res_args += ["-S", os.path.join(lib, "res")]
        if m:
            packages.append(m.group(1))
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-I", "/usr/share/android-framework-res/framework-res.apk",
       "-S", os.path.join(base, "src/main/res")] + res_args + [
       "--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)
own = os.path.join(gen, "nz/melredex/onlineorder/R.java")
if os.path.exists(own):
    os.remove(own)
