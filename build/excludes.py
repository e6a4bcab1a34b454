#!/usr/bin/env python3
"""Recomputes the exclusion list in pom.xml: compiles src/main/java (with stubs/ and the generated R)
by javac, leaves out each file of the first commit that fails, and repeats until the rest compiles.
Usage (after `mvn generate-sources` and `mvn dependency:build-classpath -Dmdep.outputFile=target/cp.txt`):
    python3 build/excludes.py [--keep]   (--keep: start from the current list instead of from nothing)"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
POM = os.path.join(ROOT, "pom.xml")
BEGIN, END = "<!-- EXCLUDED:", "<!-- END EXCLUDED -->"


def java_files(top):
    out = []
    for d, _, files in os.walk(top):
        out += [os.path.join(d, f) for f in files if f.endswith(".java")]
    return sorted(out)


def current():
    pom = open(POM).read()
    return set(re.findall(r"<exclude>([^<]+)</exclude>", pom[pom.index(BEGIN):pom.index(END)]))


def write(excluded):
    pom = open(POM).read()
    a = pom.index("\n", pom.index(BEGIN)) + 1
    b = pom.rindex("\n", 0, pom.index(END)) + 1
    lines = "".join("            <exclude>%s</exclude>\n" % e for e in sorted(excluded))
    open(POM, "w").write(pom[:a] + lines + pom[b:])


def main():
    cp = open(os.path.join(ROOT, "target/cp.txt")).read().strip() + ":" + os.path.join(ROOT, "target/aar-classes")
    extra = java_files(os.path.join(ROOT, "stubs")) + java_files(os.path.join(ROOT, "target/generated-sources/r"))
    excluded = current() if "--keep" in sys.argv else set()
    out = tempfile.mkdtemp()
    while True:
        files = [f for f in java_files(SRC) if os.path.relpath(f, SRC) not in excluded]
        argfile = os.path.join(out, "files")
        open(argfile, "w").write("\n".join(files + extra))
        r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "100000", "-proc:none", "-encoding", "UTF-8",
                            "--release", "17", "-d", out, "-cp", cp, "@" + argfile],
                           capture_output=True, text=True)
        bad = {os.path.relpath(m, SRC) for m in re.findall(r"^(\S+\.java):\d+: error", r.stderr, re.M)
               if m.startswith(SRC)}
        print("%d files, %d failing" % (len(files), len(bad)), flush=True)
        if r.returncode == 0 or not bad:
            if r.returncode:
                print(r.stderr[-3000:])
            break
        excluded |= bad
    write(excluded)
    print("%d excluded" % len(excluded))


main()
