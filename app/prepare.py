#!/usr/bin/env python3
"""Lays out what the compilers and Robolectric read, before compiling.

- target/src: src/main/java less the files named in app/excluded.txt (those not yet in the build),
  and stubs/src/main/java (the stand-ins of outside libraries, see README); target/test-src:
  src/test/java less the files named in app/excluded.txt as test/<path>, and stubs/src/test/java
  (the stand-ins of servers and of the device keystore that the runs start).
- target/res: src/main/res with values/public.xml pinning each id of the project's R.java files.
- target/resources.ap_: the resource apk packed by Debian's aapt with the AndroidX libraries'
  resources, and target/generated-sources/r: the libraries' R classes (no R for the app itself).
"""
import os, pathlib, re, shutil, subprocess, sys

app = pathlib.Path(__file__).resolve().parent
top = app.parent
target = app / "target"
java = top / "src/main/java"
libs = [top / "libs/target/aar-res", top / "libs-test/target/aar-res"]
framework = pathlib.Path("/usr/share/android-framework-res/framework-res.apk")

def mirror(source, out, excluded):
    shutil.rmtree(out, ignore_errors=True)
    out.mkdir(parents=True)
    for path in source.rglob("*"):
        rel = path.relative_to(source).as_posix()
        if path.is_file() and rel not in excluded:
            (out / rel).parent.mkdir(parents=True, exist_ok=True)
            shutil.copy2(path, out / rel)

def mirror_sources():
    excluded = {l.split("#")[0].strip() for l in (app / "excluded.txt").read_text().splitlines()}
    out = target / "src"
    mirror(java, out, excluded)
    mirror(top / "src/test/java", target / "test-src", {e[5:] for e in excluded if e.startswith("test/")})
    stubs = top / "stubs/src/test/java"
    if stubs.is_dir():
        shutil.copytree(stubs, target / "test-src", dirs_exist_ok=True)
    stubs = top / "stubs/src/main/java"
    if stubs.is_dir():
        shutil.copytree(stubs, out, dirs_exist_ok=True)

def pinned_ids():
    ids = {}
    for path in sorted(java.rglob("R.java")):
        kind = None
        for line in path.read_text().splitlines():
            m = re.search(r"static final class (\w+)", line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r"static int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
            if m and kind:
                name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
                ids[(kind, name)] = int(m.group(2), 0)
    return ids

def resources():
    res = target / "res"
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(top / "src/main/res", res)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), value in sorted(pinned_ids().items(), key=lambda e: e[1]):
        lines.append(f'    <public type="{kind}" name="{name}" id="0x{value:08x}" />')
    (res / "values/public.xml").write_text("\n".join(lines + ["</resources>", ""]))
    # The libraries' resources, adapted to what this aapt and framework-res.apk (API 29) accept.
    lib_res, packages = [], []
    copy = target / "lib-res"
    shutil.rmtree(copy, ignore_errors=True)
    for base in libs:
        for lib in sorted(base.iterdir()) if base.is_dir() else []:
            if not (lib / "res").is_dir():
                continue
            dest = copy / lib.name
            shutil.copytree(lib / "res", dest)
            for xml in dest.rglob("*.xml"):
                text = xml.read_text()
                fixed = re.sub(r"<id name=\"(\w+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
                if fixed != text:
                    xml.write_text(fixed)
            lib_res.append(dest)
            manifest = (lib / "AndroidManifest.xml").read_text() if (lib / "AndroidManifest.xml").exists() else ""
            m = re.search(r'package="([\w.]+)"', manifest)
            if m and (lib / "R.txt").exists() and (lib / "R.txt").stat().st_size:
                packages.append((m.group(1), lib / "R.txt"))
    (res / "values/lstar.xml").write_text(
        '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <attr name="android_lStar" format="float" />\n</resources>\n')
    gen = target / "generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    gen.mkdir(parents=True)
    (target / "aapt").mkdir(exist_ok=True)
    assets = top / "src/main/assets"
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", str(top / "src/main/AndroidManifest.xml"), "-I", str(framework),
           "-S", str(res)] + [a for d in lib_res for a in ("-S", str(d))]
    if assets.is_dir():
        cmd += ["-A", str(assets)]
    # aapt writes R.txt only beside an R.java; that R.java (for the manifest's package) is not used.
    cmd += ["-F", str(target / "resources.ap_"), "-J", str(target / "aapt"), "--output-text-symbols", str(target)]
    subprocess.run(cmd, check=True)
    symbols = {}
    for line in (target / "R.txt").read_text().splitlines():
        kind, rtype, name, value = line.split(" ", 3)
        symbols[(rtype, name)] = (kind, value)
    pins = pinned_ids()
    for (kind, name), value in pins.items():
        got = symbols.get((kind, name.replace(".", "_")))
        if got is None or int(got[1], 0) != value:
            sys.exit(f"aapt gave {kind}/{name} {got} where R.java pins {value:#x}")
    for package, rtxt in packages:
        body = {}
        for line in rtxt.read_text().splitlines():
            _, rtype, name, _ = line.split(" ", 3)
            kind, value = symbols[(rtype, name)]
            body.setdefault(rtype, []).append(
                f"        public static final {kind} {name} = {value.replace('{', 'new int[]{') if kind == 'int[]' else value};")
        out = gen / package.replace(".", "/") / "R.java"
        out.parent.mkdir(parents=True, exist_ok=True)
        classes = "".join(f"    public static final class {t} {{\n" + "\n".join(f) + "\n    }\n" for t, f in body.items())
        out.write_text(f"package {package};\n\npublic final class R {{\n{classes}}}\n")

mirror_sources()
resources()
