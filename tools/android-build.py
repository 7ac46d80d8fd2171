#!/usr/bin/env python3
"""Android build step for a Maven module (run by maven-antrun-plugin in generate-sources).

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (main AARs) or
   target/test-classes (AARs only the tests use), where every class path sees them.
2. Runs Debian's aapt over the module's manifest, res and assets plus each AAR's res, giving the R
   classes (the module's own under --custom-package, one per AAR package with resources) and a
   resource APK.
3. With --test-config, writes com/android/tools/test_config.properties for Robolectric's binary
   resources mode.
"""
import argparse, os, re, shutil, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Packages whose R class the sources already hold; aapt must not write them again.
KEEP_R = {"androidx.viewpager"}

parser = argparse.ArgumentParser()
parser.add_argument("--module", required=True)
parser.add_argument("--custom-package", required=True)
parser.add_argument("--test-config", action="store_true")
args = parser.parse_args()

mod = os.path.abspath(args.module)
target = os.path.join(mod, "target")
main_src = os.path.join(mod, "src", "main")
work = os.path.join(target, "android")
os.makedirs(work, exist_ok=True)


def aars(folder):
    d = os.path.join(target, "aars", folder)
    return sorted(os.path.join(d, f) for f in os.listdir(d) if f.endswith(".aar")) if os.path.isdir(d) else []


main_aars = aars("main")
main_names = {os.path.basename(x) for x in main_aars}
test_aars = [x for x in aars("test") if os.path.basename(x) not in main_names]

extra_packages, res_dirs = [], []
for aar, out in [(x, "classes") for x in main_aars] + [(x, "test-classes") for x in test_aars]:
    name = os.path.basename(aar)[:-4]
    unpacked = os.path.join(work, "aar", name)
    if not os.path.isdir(unpacked):
        with zipfile.ZipFile(aar) as z:
            members = [m for m in z.namelist() if m == "classes.jar" or m == "AndroidManifest.xml"
                       or m.startswith("res/") or (m.startswith("libs/") and m.endswith(".jar"))]
            z.extractall(unpacked + ".tmp", members)
        for jar in [os.path.join(unpacked + ".tmp", "classes.jar")] + [
                os.path.join(unpacked + ".tmp", "libs", j) for j in
                (os.listdir(os.path.join(unpacked + ".tmp", "libs")) if os.path.isdir(os.path.join(unpacked + ".tmp", "libs")) else [])]:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(target, out), [m for m in z.namelist() if not m.startswith("META-INF/MANIFEST")])
        res = os.path.join(unpacked + ".tmp", "res")
        # Debian's aapt (v1) reads neither the short id form nor android:lStar (API 31).
        for root, _, files in os.walk(res):
            for f in files:
                if f.endswith(".xml"):
                    path = os.path.join(root, f)
                    text = open(path, encoding="utf-8").read()
                    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                    fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                    fixed = fixed.replace('android:lStar=', 'android_lStar=')
                    fixed = re.sub(r'<item name="android:lStar">', '<item name="android_lStar">', fixed)
                    if fixed != text:
                        open(path, "w", encoding="utf-8").write(fixed)
        os.rename(unpacked + ".tmp", unpacked)
    res = os.path.join(unpacked, "res")
    if os.path.isdir(res) and any(os.scandir(res)):
        manifest = open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if package not in KEEP_R:
            extra_packages.append(package)
            res_dirs.append(res)

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(main_src, "AndroidManifest.xml"),
       "-I", FRAMEWORK, "-J", gen, "-F", apk, "--custom-package", args.custom_package]
for res in [os.path.join(main_src, "res")] + res_dirs:
    cmd += ["-S", res]
if os.path.isdir(os.path.join(main_src, "assets")):
    cmd += ["-A", os.path.join(main_src, "assets")]
if extra_packages:
    cmd += ["--extra-packages", ":".join(extra_packages)]
subprocess.run(cmd, check=True)

if args.test_config:
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(main_src, "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(main_src, "assets"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % args.custom_package)
