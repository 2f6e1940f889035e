#!/usr/bin/env python3
"""Builds src/main/assets/main.db from main-db.txt and writes its digest and counts to res/values/db.xml.

Texts are stored the way DBMain reads them: every UTF-16 unit shifted by +16.
Run from anywhere: python3 src/main/assets-src/build_main_db.py
"""
import hashlib
import os
import sqlite3

HERE = os.path.dirname(os.path.abspath(__file__))
MAIN = os.path.dirname(HERE)
DB = os.path.join(MAIN, 'assets', 'main.db')
XML = os.path.join(MAIN, 'res', 'values', 'db.xml')
# Data-set codes of other builds (db/RangeResolver); this build has no counts for them.
OTHER_CODES = list(range(2, 31)) + [32, 33, 34, 35, 37, 38, 39, 41, 42, 43, 45, 46, 47, 48, 49, 50, 52, 54, 55, 56,
                                    57, 59, 61, 62, 63, 65, 66, 69, 501, 502, 503, 504, 506, 507, 509, 510, 512, 513,
                                    514, 516, 517, 602, 604, 605, 609, 610, 700, 1001]
PERSIAN_DIGITS = str.maketrans('0123456789', '۰۱۲۳۴۵۶۷۸۹')


def enc(text):
    text = text.strip().replace('\u064a', '\u06cc').replace('\u0643', '\u06a9')
    return ''.join(chr((ord(c) + 16) % 65536) for c in text)


def parse(path):
    poets, titles, names, lines = [], [], [], {}
    current = None
    with open(path, encoding='utf-8') as f:
        for raw in f:
            line = raw.strip()
            if not line or line.startswith('#'):
                continue
            if line.startswith('@'):
                word, *rest = line[1:].split(' ')
                if word == 'poet':
                    poets.append((int(rest[0]), ' '.join(rest[2:]), int(rest[1])))
                elif word == 'title':
                    titles.append((int(rest[0]), int(rest[1]), int(rest[2]), ' '.join(rest[3:])))
                elif word == 'name':
                    current = int(rest[0])
                    names.append((current, int(rest[1]), ' '.join(rest[2:])))
                    lines[current] = []
                elif word == 'copy':
                    lines[current] += lines[int(rest[0])]
                elif word == 'fill':
                    couplets = [l for l in lines[current] if l[0] in (0, 1)]
                    i = 0
                    while sum(1 for l in lines[current] if l[0] == 0) < int(rest[0]):
                        lines[current] += couplets[i:i + 2]
                        i = (i + 2) % len(couplets)
                elif word == 'omen':
                    first, last, title = int(rest[0]), int(rest[1]), int(rest[2])
                    pool = [l for p in rest[3:] for l in lines[int(p)] if l[0] in (0, 1)]
                    k = 0
                    for nid in range(first, last + 1):
                        names.append((nid, title, 'فال ' + str(nid - first + 1).translate(PERSIAN_DIGITS)))
                        lines[nid] = [pool[(k + j) % len(pool)] for j in range(4)]
                        k = (k + 2) % len(pool)
                continue
            if line.startswith('='):
                lines[current].append((2, line[1:].strip()))
            else:
                a, b = line.split('|')
                lines[current] += [(0, a.strip()), (1, b.strip())]
    return poets, titles, names, lines


def build():
    poets, titles, names, lines = parse(os.path.join(HERE, 'main-db.txt'))
    if os.path.exists(DB):
        os.remove(DB)
    con = sqlite3.connect(DB)
    con.executescript('''
        CREATE TABLE android_metadata (locale TEXT);
        INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE Poets (ID INTEGER PRIMARY KEY, Name TEXT, Title_id INTEGER);
        CREATE TABLE Titles (ID INTEGER PRIMARY KEY, Parent_id INTEGER NOT NULL, Poet_id INTEGER, "Desc" TEXT);
        CREATE TABLE Names (ID INTEGER PRIMARY KEY, Title_id INTEGER, "Desc" TEXT);
        CREATE TABLE Lines (Name_id INTEGER, TOrder INTEGER, Align INTEGER, Text TEXT,
                            PRIMARY KEY (Name_id, TOrder)) WITHOUT ROWID;
        CREATE INDEX ix_names_title ON Names (Title_id);
        CREATE INDEX ix_titles_parent ON Titles (Parent_id);
    ''')
    con.executemany('INSERT INTO Poets VALUES (?, ?, ?)', [(i, enc(n), t) for i, n, t in poets])
    con.executemany('INSERT INTO Titles VALUES (?, ?, ?, ?)', [(i, p, q, enc(d)) for i, p, q, d in titles])
    con.executemany('INSERT INTO Names VALUES (?, ?, ?)', [(i, t, enc(d)) for i, t, d in names])
    con.executemany('INSERT INTO Lines VALUES (?, ?, ?, ?)',
                    [(nid, n + 1, a, enc(t)) for nid, ls in lines.items() for n, (a, t) in enumerate(ls)])
    con.execute('PRAGMA user_version = 1')
    con.commit()
    con.execute('VACUUM')
    counts = [con.execute('SELECT COUNT(*) FROM ' + t).fetchone()[0] for t in ('Lines', 'Names', 'Poets', 'Titles')]
    con.close()
    digest = hashlib.sha256(open(DB, 'rb').read()).hexdigest()
    arrays = ''.join('    <integer-array name="_%d"><item>0</item><item>0</item><item>0</item><item>0</item></integer-array>\n'
                     % c for c in OTHER_CODES)
    with open(XML, 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n'
                '<!-- Written by src/main/assets-src/build_main_db.py; must match src/main/assets/main.db. -->\n'
                '<resources>\n'
                '    <string name="db_hash" translatable="false">%s</string>\n'
                '    <!-- Lines, Names, Poets, Titles rows of main.db (DBMain.verifyData). -->\n'
                '    <integer-array name="_all">%s</integer-array>\n'
                '    <!-- Other builds\' data sets; not shipped here. -->\n'
                '%s</resources>\n' % (digest, ''.join('<item>%d</item>' % c for c in counts), arrays))
    print(DB, os.path.getsize(DB), 'bytes; sha256', digest, '; lines, names, poets, titles =', counts)


if __name__ == '__main__':
    build()
