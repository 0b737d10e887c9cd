#!/usr/bin/env python3
"""Stand-in for MyRadio's radio server: python3 stubs/radio_server.py PORT DIR puts DIR's .wav files on air
in name order, round and round, and serves them under /songs/."""
import json, os, sys, time, wave
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

folder, songs = sys.argv[2], []
for name in sorted(f for f in os.listdir(folder) if f.endswith('.wav')):
    with wave.open(os.path.join(folder, name)) as w:
        songs.append((name, w.getnframes() * 1000 // w.getframerate()))
start = time.time()


class Radio(SimpleHTTPRequestHandler):
    def do_GET(self):
        path = self.path.partition('?')[0]
        if path.startswith('/songs/'):
            self.path = path[6:]
            return super().do_GET()
        if path != '/server/currentPlay' or not songs:
            return self.send_error(404)
        now = int((time.time() - start) * 1000) % max(1, sum(ms for _, ms in songs))
        for name, ms in songs:
            if now < ms:
                break
            now -= ms
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps({'name': name[:-4], 'path': '/songs/' + name, 'currTime': now}).encode())


ThreadingHTTPServer(('', int(sys.argv[1])), lambda *a: Radio(*a, directory=folder)).serve_forever()
