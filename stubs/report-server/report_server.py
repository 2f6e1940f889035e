#!/usr/bin/env python3
"""Stand-in for the app's report server (not the real one).

The app's BugReportService posts form fields to <report_server_url><kind>, kind being
bug, error, feedback or update. Every request received is appended as one JSON line to the
log file. Reports get the reply SUCCESS. An update check gets "NEWVERSION <name><br><notes>"
only when --latest-code is greater than the version_code sent, else NO_UPDATE.

    python3 stubs/report-server/report_server.py [--port 8765] [--log FILE]
        [--latest-code 69691] [--latest-name 6.1] [--notes TEXT]
"""
import argparse
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

KINDS = ("bug", "error", "feedback", "update")


def make_handler(args):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            kind = self.path.strip("/")
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length).decode("utf-8", "replace")
            fields = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
            if kind not in KINDS:
                return self.reply(404, "UNKNOWN_REQUEST " + kind)
            with open(args.log, "a", encoding="utf-8") as f:
                f.write(json.dumps({"time": time.strftime("%Y-%m-%d %H:%M:%S"), "kind": kind,
                                    "fields": fields}, ensure_ascii=False) + "\n")
            if kind != "update":
                return self.reply(200, "SUCCESS")
            try:
                sent = int(fields.get("version_code", "0"))
            except ValueError:
                sent = 0
            if args.latest_code > sent:
                self.reply(200, "NEWVERSION %s<br>%s" % (args.latest_name, args.notes))
            else:
                self.reply(200, "NO_UPDATE")

        def reply(self, code, text):
            data = text.encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "text/plain; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    p = argparse.ArgumentParser(description="Stand-in report server for Nebesht.")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--log", default=os.environ.get("REPORT_LOG", "/tmp/nebesht-reports.jsonl"),
                   help="file every request is appended to (env REPORT_LOG)")
    p.add_argument("--latest-code", type=int, default=69691, help="latest version code")
    p.add_argument("--latest-name", default="6.1", help="latest version name")
    p.add_argument("--notes", default="", help="release notes sent with NEWVERSION (<br> = new line)")
    args = p.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), make_handler(args))
    print("report server on http://%s:%d/ logging to %s" % (args.host, args.port, args.log), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
