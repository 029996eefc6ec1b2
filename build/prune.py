#!/usr/bin/env python3
"""Recomputes build/excluded.txt: starts from the files listed in build/always-excluded.txt (other copies of
classes built once, parts that can't be made to compile), compiles, adds every file that fails (and the files that
name a class of a failed file) and repeats until the compile passes.  Usage: python3 build/prune.py [extra mvn args]"""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
ALWAYS = 'build/always-excluded.txt'
OUT = 'build/excluded.txt'
BUILD_DIR = os.environ.get('PRUNE_BUILD_DIR', os.path.join(ROOT, 'target'))
ERR = re.compile(r'^\[ERROR\] (?:e: )?(?:file://)?' + re.escape(BUILD_DIR) + r'/src/(\S+?\.(?:java|kt))[:\s]')


def read_list(path):
    if not os.path.exists(path):
        return []
    return [l.strip() for l in open(path) if l.strip() and not l.startswith('#')]


def sources():
    files = subprocess.run(['git', 'ls-files', '-co', '--exclude-standard', '*/src/main/java/*'],
                           capture_output=True, text=True).stdout.split()
    return [f for f in files if f.endswith(('.java', '.kt')) and os.path.exists(f)]


def declared(path, text):
    pkg = re.search(r'^\s*package\s+([\w.]+)', text, re.M)
    names = set(re.findall(r'^\s*(?:(?:public|private|internal|protected|abstract|final|open|sealed|data|enum|'
                           r'annotation|inner|static|fun)\s+)*(?:class|interface|object|enum|@interface)\s+(\w+)', text, re.M))
    names.add(os.path.basename(path).split('.')[0])
    return (pkg.group(1) if pkg else ''), names


def closure(excluded, files, texts):
    """Adds the files that refer to a class of an excluded file (import or same package)."""
    info = {f: declared(f, texts[f]) for f in files}
    changed = True
    while changed:
        changed = False
        gone = {}
        for f in excluded:
            if f in info:
                pkg, names = info[f]
                for n in names:
                    gone.setdefault(n, set()).add(pkg)
        built = {(info[g][0], n) for g in files if g not in excluded for n in info[g][1]}
        for f in files:
            if f in excluded:
                continue
            pkg, _ = info[f]
            text = texts[f]
            for name in set(re.findall(r'\b[A-Z]\w*', text)) & gone.keys():
                pkgs = gone[name]
                if pkg in pkgs or any(re.search(r'^\s*import\s+' + re.escape(p) + r'\.(' + name + r'|\*)\b', text, re.M)
                                      for p in pkgs):
                    # the same name may still be declared by a built file of that package
                    if not any((p, name) in built for p in pkgs):
                        excluded.add(f); changed = True
                        break
    return excluded


def main():
    excluded = set(read_list(ALWAYS))
    for n in range(60):
        files = sources()
        texts = {f: open(f, encoding='utf-8', errors='replace').read() for f in files}
        by_rel = {re.sub(r'^[^/]+/src/main/java/', '', f): f for f in files if f not in excluded}
        with open(OUT, 'w') as out:
            out.write(''.join(sorted(l + '\n' for l in excluded)))
        r = subprocess.run(['mvn', '-o', '-B', '-q', 'compile', '-Dbuild.dir=' + BUILD_DIR] + sys.argv[1:],
                           capture_output=True, text=True)
        failed = {by_rel[m.group(1)] for m in map(ERR.match, r.stdout.splitlines()) if m and m.group(1) in by_rel}
        for cls in set(re.findall(r'class ([\w.]+), unresolved supertypes', r.stdout)):
            rel = cls.replace('.', '/')
            failed |= {by_rel[rel + ext] for ext in ('.java', '.kt') if rel + ext in by_rel}
        print(f'round {n}: {len(excluded)} excluded, {len(failed)} failing', flush=True)
        if r.returncode == 0:
            return 0
        if not failed:
            print(r.stdout[-5000:])
            return 1
        excluded = closure(excluded | failed, files, texts)
    return 1


if __name__ == '__main__':
    sys.exit(main())
