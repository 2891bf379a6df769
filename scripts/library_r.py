#!/usr/bin/env python3
"""Writes the R class of each library package: the symbols of that library's own R.txt, with the
values of the linked table (target/R.txt). Symbols that the final table lacks are left out.

usage: library_r.py <linked R.txt> <output dir> <package>=<library R.txt> ...
"""
import collections, os, sys

linked, out = sys.argv[1], sys.argv[2]
final = {}
for line in open(linked):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    final[(rtype, name)] = (kind, value)

symbols = collections.defaultdict(set)
for arg in sys.argv[3:]:
    package, rtxt = arg.split('=', 1)
    for line in open(rtxt):
        parts = line.split(' ', 3)
        if len(parts) >= 3 and (parts[1], parts[2]) in final:
            symbols[package].add((parts[1], parts[2]))

for package, names in symbols.items():
    by_type = collections.defaultdict(list)
    for rtype, name in sorted(names):
        by_type[rtype].append(name)
    lines = ['package %s;' % package, '', 'public final class R {']
    for rtype in sorted(by_type):
        lines.append('  public static final class %s {' % rtype)
        for name in by_type[rtype]:
            kind, value = final[(rtype, name)]
            java_kind = 'int[]' if kind == 'int[]' else 'int'
            lines.append('    public static %s %s = %s;' % (java_kind, name, value))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(out, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(lines) + '\n')
