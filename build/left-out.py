#!/usr/bin/env python3
"""Keeps app/pom.xml's left-out list to the source files that do not compile yet.

  python3 build/left-out.py count      prints how many files the build leaves out
  python3 build/left-out.py shrink     compiles the whole tree again and again, leaving out each file
                                       that has errors, until the rest compiles; rewrites the list
"""
import re, subprocess, sys

POM = "app/pom.xml"
BEGIN, END = "<!-- left-out:begin -->", "<!-- left-out:end -->"


def read():
    s = open(POM).read()
    body = s[s.index(BEGIN) + len(BEGIN):s.index(END)]
    return s, re.findall(r"<exclude>(.*?)</exclude>", body)


def write(files):
    s, _ = read()
    pad = " " * 20
    body = "".join(f"\n{pad}<exclude>{f}</exclude>" for f in sorted(set(files)))
    s = s[:s.index(BEGIN) + len(BEGIN)] + body + "\n" + pad + s[s.index(END):]
    open(POM, "w").write(s)


def errors():
    out = subprocess.run(["mvn", "-B", "-o", "-q", "compile", "-Dapp.target=/tmp/left-out"],
                         capture_output=True, text=True).stdout
    files = set(re.findall(r"^\[ERROR\] file://\S*/src-main/(\S+?\.(?:kt|java)):\d+", out, re.M))
    ok = "BUILD FAILURE" not in out and "[ERROR]" not in out
    return files, ok, out


if sys.argv[1:] == ["count"]:
    print(len(read()[1]))
elif sys.argv[1:] == ["shrink"]:
    left = set(read()[1])
    write([])
    left = set()
    while True:
        files, ok, out = errors()
        if ok:
            break
        if not files:
            sys.exit("build fails for another reason:\n" + out[-3000:])
        left |= files
        write(left)
        print(f"left out {len(left)}", flush=True)
    print(f"compiles with {len(left)} files left out")
