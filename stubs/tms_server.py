#!/usr/bin/env python3
"""Stand-in for the transport management server that com.sybero.mdp talks to (the real one can't be
had here): only what the library's calls need.

POST /login {"driverCode": ...}: {"code": 0, "token": ...} for a driver given at the start, code 1
for any other. POST /trace with a "token" header: stores and prints the point, {"code": 0}; code
401 for a missing or expired token. Every reply is HTTP 200 with the code in its JSON.

    python3 stubs/tms_server.py --port 8090 --drivers D001,D002 --token-ttl 600
"""
import argparse
import json
import secrets
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--port", type=int, default=8090, help="0 takes a free port (printed)")
parser.add_argument("--drivers", default="D001", help="the known driver codes, comma-separated")
parser.add_argument("--token-ttl", type=float, default=600, help="seconds that a token is valid")
args = parser.parse_args()
drivers = set(args.drivers.split(","))
tokens = {}  # token -> the time it expires
points = []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path == "/login":
            if body.get("driverCode") in drivers:
                token = secrets.token_hex(16)
                tokens[token] = time.time() + args.token_ttl
                reply = {"code": 0, "msg": "success", "token": token}
            else:
                reply = {"code": 1, "msg": "unknown driver"}
        elif self.path == "/trace":
            if tokens.get(self.headers.get("token"), 0) < time.time():
                reply = {"code": 401, "msg": "token missing or expired"}
            else:
                points.append(body)
                print("stored", json.dumps(body, ensure_ascii=False), flush=True)
                reply = {"code": 0, "msg": "success"}
        else:
            self.send_error(404)
            return
        data = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print("listening on port", server.server_address[1], flush=True)
server.serve_forever()
