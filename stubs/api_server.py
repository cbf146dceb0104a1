#!/usr/bin/env python3
"""Stand-in for the gas API and the ETH price API (not reachable here). Serves, on 127.0.0.1,
GET /json/ethgasAPI.json (the "gas" object of the data file) and
GET /data/price?fsym=ETH&tsyms=A,B,... (the rates of the asked symbols that the file holds
under "price" for fsym); anything else answers 404.
Usage: python3 stubs/api_server.py DATA_FILE PORT"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

data = json.load(open(sys.argv[1]))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        rates = data["price"].get(query.get("fsym", [""])[0])
        if url.path == "/json/ethgasAPI.json":
            body = data["gas"]
        elif url.path == "/data/price" and rates:
            body = {s: rates[s] for s in query.get("tsyms", [""])[0].split(",") if s in rates}
        else:
            return self.send_error(404)
        payload = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


HTTPServer(("127.0.0.1", int(sys.argv[2])), Handler).serve_forever()
