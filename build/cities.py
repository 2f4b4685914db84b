# Builds src/main/assets/cities26.db, the city table that Cities reads, from build/cities.tsv.
# Run from the repository root: python3 build/cities.py
import os, re, sqlite3, unicodedata

def key(value):  # the form of Cities.key
    value = unicodedata.normalize("NFD", value.lower())
    value = "".join(c for c in value if unicodedata.category(c) != "Mn")
    return re.sub(r"[\W_]+", " ", value).strip()

out = "src/main/assets/cities26.db"
if os.path.exists(out): os.remove(out)
db = sqlite3.connect(out)
db.execute("CREATE TABLE city(id INTEGER PRIMARY KEY, name TEXT, query TEXT, region TEXT, cc TEXT,"
           " lat REAL, lng REAL, zone TEXT, pop INTEGER, terms TEXT)")
for line in open("build/cities.tsv", encoding="utf-8"):
    if line.startswith("#") or not line.strip(): continue
    id, name, query, region, cc, lat, lng, zone, pop, other = line.rstrip("\n").split("\t")
    terms = []
    for term in [name, query] + [t for t in other.split(",") if t]:
        if key(term) not in terms: terms.append(key(term))
    db.execute("INSERT INTO city VALUES(?,?,?,?,?,?,?,?,?,?)", (int(id), name, query, region, cc,
               float(lat), float(lng), zone, int(pop), "|" + "|".join(terms) + "|"))
db.commit()
db.close()
