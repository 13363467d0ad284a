#!/usr/bin/env python3
"""Stand-in for the events web API and the donation counter, which can't be reached from here.

Serves from a JSON data file, read anew at each request:
  /api/animations.php   {"annee", "animations"}, filtered by the parameters the app sends
  /api/animation.php    ?id=N: that event, 404 when there is none
  /php/Read_Compteur.php  "chiffre=" and the data's counter
  /photos/NAME          the photos that the data names (files in stubs/photos)
Usage: api_server.py PORT DATA_FILE
"""
import json
import math
import sys
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

DATE = "%Y-%m-%d %H:%M:%S"
STUBS = Path(__file__).resolve().parent
PHOTOS = STUBS / "photos"
COMMUNES = {ville["code_insee"]: ville
            for dpt in json.loads((STUBS.parent / "src/main/assets/dpt-communes.json")
                                  .read_text("utf-8"))
            for ville in dpt["villes"]}
# AnimationType's labels and their one-letter codes, as the app sends them in "types".
LETTERS = {"Musique/Concert": "M", "Théâtre": "T", "Danse": "D", "Repas": "R", "Défi sportif": "S",
           "Jeux": "J", "Loto": "L", "Vente divers": "V", "Divers": "A"}


def distance_km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371 * math.asin(math.sqrt(a))


def schedule_tests(q):
    """One test per parameter that concerns a schedule (horaire)."""
    tests = []
    start = lambda h: datetime.strptime(h["dateDebut"], DATE)
    end = lambda h: datetime.strptime(h["dateFin"], DATE)
    if "date" in q and "dateFin" in q:
        first = datetime.strptime(q["date"], "%Y-%m-%d")
        after = datetime.strptime(q["dateFin"], "%Y-%m-%d") + timedelta(days=1)
        tests.append(lambda h: start(h) < after and end(h) >= first)
    elif "date" in q:
        at = datetime.strptime(q["date"], DATE)
        tests.append(lambda h: start(h) <= at <= end(h))
    if "upcoming" in q:
        now = datetime.now()
        tests.append(lambda h: end(h) >= now)
    if "departement" in q:
        prefix = "20" if q["departement"] in ("2A", "2B") else q["departement"]
        tests.append(lambda h: h["codePostal"].startswith(prefix))
    if "ville" in q:
        ville = COMMUNES.get(int(q["ville"]))
        tests.append(lambda h: ville is not None and int(h["codePostal"]) == ville["code_postal"]
                     and h["commune"].lower() == ville["nom"].lower())
    if "lat" in q and "lng" in q and "rayon" in q:
        lat, lng, rayon = float(q["lat"]), float(q["lng"]), float(q["rayon"])
        tests.append(lambda h: distance_km(lat, lng, h["latitude"], h["longitude"]) <= rayon)
    return tests


def select(animations, q):
    """Events of the wanted types that keep at least one schedule passing every test."""
    tests = schedule_tests(q)
    result = []
    for animation in animations:
        if "types" in q and LETTERS[animation["type"]] not in q["types"]:
            continue
        horaires = [h for h in animation["horaires"] if all(test(h) for test in tests)]
        if horaires:
            result.append(dict(animation, horaires=horaires))
    return result


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        data = json.loads(Path(self.server.data_file).read_text("utf-8"))
        photo = PHOTOS / Path(url.path).name
        if url.path == "/api/animations.php":
            self.send_json({"annee": data["annee"],
                            "animations": [self.with_photo_url(a) for a in select(data["animations"], q)]})
        elif url.path == "/api/animation.php":
            found = [a for a in data["animations"] if str(a["id"]) == q.get("id")]
            if found:
                self.send_json(self.with_photo_url(found[0]))
            else:
                self.send_error(404)
        elif url.path == "/php/Read_Compteur.php":
            self.send(200, "text/plain; charset=utf-8", ("chiffre=%s" % data["compteur"]).encode())
        elif url.path.startswith("/photos/") and photo.is_file():
            self.send(200, "image/png", photo.read_bytes())
        else:
            self.send_error(404)

    def with_photo_url(self, animation):
        photo = animation.get("photo")
        if photo and not photo.startswith("http"):
            animation = dict(animation, photo="http://%s/%s" % (self.headers["Host"], photo))
        return animation

    def send_json(self, value):
        self.send(200, "application/json; charset=utf-8", json.dumps(value, ensure_ascii=False).encode())

    def send(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.data_file = sys.argv[2]
    print("API stand-in on port %d" % server.server_address[1], flush=True)
    server.serve_forever()
