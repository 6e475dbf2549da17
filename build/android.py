#!/usr/bin/env python3
"""Android build step, run by Maven in generate-sources (there is no Android Gradle plugin here).

Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
target/classes, their res is patched so that Debian's aapt (v1) reads it. aapt then makes the app's
R and target/resources.ap_; each library gets its R from its own R.txt with the app's values. The R
classes are compiled into target/classes, and Robolectric is told where the resources are."""
import glob, os, re, shutil, subprocess, zipfile

APP = "app.brarenix.remote"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(root, "target")
OUT, GEN, CLASSES = f"{T}/aar", f"{T}/generated-sources/r", f"{T}/classes"
shutil.rmtree(OUT, ignore_errors=True)
shutil.rmtree(GEN, ignore_errors=True)


def xml_files(res):
    return glob.glob(f"{res}/*/*.xml")


def patch(res, macros):
    """Rewrites what aapt v1 can't read into forms it can."""
    for d in glob.glob(f"{res}/*-v3[0-9]*"):
        shutil.rmtree(d)
    for f in xml_files(res):
        s = orig = open(f, encoding="utf-8").read()
        s = re.sub(r"<id (name=\"[^\"]*\")\s*/>", r'<item type="id" \1/>', s)
        s = re.sub(r"\n\s*<macro .*?</macro>", "", s, flags=re.S)
        s = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], s)
        s = re.sub(r"<dimen (name=\"[^\"]*\")>([^<]*%)</dimen>", r'<item \1 type="dimen">\2</item>', s)
        s = re.sub(r"(<attr name=\"android:[^\"]*\")\s+format=\"[^\"]*\"", r"\1", s)
        s = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", s)
        s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if "/layout" in f:
            s = s.replace('"@id/', '"@+id/')
        if s != orig:
            open(f, "w", encoding="utf-8").write(s)


libs, macros = [], {}
for aar in sorted(glob.glob(f"{T}/aars/*.aar")):
    d = os.path.join(OUT, os.path.basename(aar)[:-4])
    zipfile.ZipFile(aar).extractall(d)
    for jar in glob.glob(f"{d}/classes.jar") + glob.glob(f"{d}/libs/*.jar"):
        zipfile.ZipFile(jar).extractall(CLASSES)
    pkg = re.search(r'package="([^"]+)"', open(f"{d}/AndroidManifest.xml").read()).group(1)
    libs.append((pkg, d))
    for f in glob.glob(f"{d}/res/values*/*.xml"):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()))
res_dirs = []
for pkg, d in sorted(libs, key=lambda l: l[0] != "com.google.android.material"):
    if os.path.isdir(f"{d}/res"):
        patch(f"{d}/res", macros)
        res_dirs += ["-S", f"{d}/res"]

os.makedirs(GEN)
subprocess.run(["aapt", "package", "-f", "-m", "-J", GEN, "-M", f"{root}/src/main/AndroidManifest.xml",
                "-S", f"{root}/src/main/res", *res_dirs, "--auto-add-overlay", "-I", FRAMEWORK,
                "-F", f"{T}/resources.ap_", "--output-text-symbols", T],
               check=True, stdout=subprocess.DEVNULL)

values = {}
for line in open(f"{T}/R.txt"):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    values[typ, name] = value
symbols = {}
for pkg, d in libs:
    if pkg != APP and os.path.exists(f"{d}/R.txt"):
        symbols.setdefault(pkg, set()).update(tuple(l.split(" ", 3)[:3]) for l in open(f"{d}/R.txt") if l.strip())
for pkg, syms in symbols.items():
    classes = {}
    for kind, typ, name in sorted(syms):
        value = values.get((typ, name), "{ }" if kind == "int[]" else "0")
        classes.setdefault(typ, []).append(f"    public static final {kind} {name} = {value};")
    body = "".join(f"  public static final class {typ} {{\n" + "\n".join(fields) + "\n  }\n"
                   for typ, fields in classes.items())
    path = os.path.join(GEN, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write(f"package {pkg};\n\npublic final class R {{\n{body}}}\n")
subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", CLASSES,
                *glob.glob(f"{GEN}/**/R.java", recursive=True)], check=True)

os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
open(f"{T}/test-classes/com/android/tools/test_config.properties", "w").write(
    f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
    f"android_resource_apk={T}/resources.ap_\nandroid_custom_package={APP}\n")
