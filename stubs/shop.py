# Stand-in for the shop website and the Smartpay cloud service, for runs and tests on this machine.
"""A small working replacement for what the app talks to.

    python3 stubs/shop.py PORT [--key KEY] [--apps FILE] [--terminal-code CODE]

Shop website: POST /bridge-code/claim, POST /shop/bridge/api/{next,jobs/<id>/result,menu,license},
GET /support/apps.json (the "melredex-android" entry read from --apps), GET /shop/pos/device-launch
and /shop/pos/staff (a plain till page calling the app's bridge).
Run controls: POST /stub/codes issues a pairing code, POST /stub/jobs queues a job
({kind, purpose, payload}, id optional), GET /stub/results lists what the app reported.
Smartpay stand-in under /smartpay: Pairing/<code> accepts --terminal-code; each Transaction is
answered as DECISION (declined: nothing is paid).
The licence server stand-in always refuses.
"""
import argparse
import itertools
import json
import random
import sys
import threading
import time
from collections import deque
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

DECISION = "OK-DECLINED"
API = "/shop/bridge/api"
MAX_WAIT = 25
RETRY_IN = 5
RETRIES = 3

state = threading.Condition()
jobs = deque()
results = []
attempts = {}
handed = {}
codes = set()
paired_registers = set()
transactions = {}
serial = itertools.count(1)
options = argparse.Namespace(key="", apps=None, terminal_code="")

PAGE = """<!doctype html><html><body><h1>Till</h1><p id="out">No app bridge</p>
<script>
var bridge = window[""], out = document.getElementById("out");
function show(text) { out.textContent = text; }
window.__gbSmartpay = window.__gbSmartpayCheck = window.__gbSmartpayRefund = show;
if (bridge) {
  bridge.staffSignedIn(false);
  show("App " + bridge.version() + (bridge.training() ? " (training)" : "") +
       (bridge.smartpayReady() ? ", Smartpay ready" : ""));
}
</script></body></html>"""


def issue_code():
    code = "%06d" % random.randrange(1_000_000)
    with state:
        codes.add(code)
    return code


def add_job(job):
    job = dict(job)
    job.setdefault("id", "stub-%d" % next(serial))
    with state:
        jobs.append(job)
        state.notify_all()
    return job["id"]


def requeue_later(job):
    threading.Timer(RETRY_IN, add_job, [job]).start()


def categories():
    with state:
        seen = list(jobs) + list(handed.values())
    names = []
    for job in seen:
        for line in (job.get("payload") or {}).get("lines") or []:
            name = str(line.get("category_name") or "").strip()
            if name and name not in names:
                names.append(name)
    return [{"name": n, "status": 1} for n in names]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body, kind="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self, form):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        if form:
            return {k: v[0] for k, v in parse_qs(raw).items()}
        return json.loads(raw) if raw.strip() else {}

    def base(self):
        return "http://%s" % self.headers.get("Host")

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/stub/results":
            with state:
                return self.reply(200, results)
        if path == "/support/apps.json":
            apps = {}
            if options.apps:
                with open(options.apps, encoding="utf-8") as f:
                    apps["melredex-android"] = json.load(f)
            return self.reply(200, {"apps": apps})
        if path in ("/shop/pos/device-launch", "/shop/pos/staff"):
            return self.reply(200, PAGE, "text/html")
        if path.startswith("/smartpay/Transaction/"):
            t = transactions.get(path.rsplit("/", 1)[1])
            if t is None:
                return self.reply(404, {"error": "No such transaction."})
            words = {"OK-ACCEPTED": "Approved", "OK-DECLINED": "Declined", "CANCELLED": "Cancelled"}
            return self.reply(200, {"transactionStatus": "COMPLETED", "data": {
                "TransactionResult": t["result"], "Result": words.get(t["result"], t["result"]),
                "AmountTotal": t["amount"]}})
        self.reply(404, {"message": "Not found."})

    def do_POST(self):
        path = self.path.split("?")[0]
        try:
            body = self.body(path.startswith("/smartpay/"))
        except ValueError:
            return self.reply(400, {"message": "The body is not JSON."})
        if path == "/stub/codes":
            return self.reply(200, {"code": issue_code()})
        if path == "/stub/jobs":
            return self.reply(200, {"id": add_job(body)})
        if path == "/bridge-code/claim":
            code = str(body.get("code", ""))
            with state:
                known = code in codes
                codes.discard(code)
            if not known:
                return self.reply(404, {"message": "That code is not valid or was already used."})
            return self.reply(200, {"shop_url": self.base() + "/shop", "device_key": options.key})
        if path.startswith(API + "/"):
            return self.bridge(path[len(API):], body)
        if path.startswith("/smartpay/"):
            return self.smartpay(path[len("/smartpay"):], body)
        self.reply(404, {"message": "Not found."})

    def bridge(self, path, body):
        if (self.headers.get("Authorization") or "").strip() != ("Bearer " + options.key).strip():
            return self.reply(401, {"message": "This device key is not known."})
        if path == "/next":
            wait = min(MAX_WAIT, max(0, int(self.headers.get("X-GB-Bridge-Wait") or 0)))
            with state:
                state.wait_for(lambda: jobs, timeout=wait)
                job = jobs.popleft() if jobs else None
                if job:
                    handed[job["id"]] = job
            return self.reply(200, {"job": job})
        parts = path.strip("/").split("/")
        if len(parts) == 3 and parts[0] == "jobs" and parts[2] == "result":
            job_id, status = unquote(parts[1]), str(body.get("status", ""))
            with state:
                results.append({"id": job_id, "status": status, "message": body.get("message", ""),
                                "at": time.strftime("%Y-%m-%dT%H:%M:%S")})
                job = handed.get(job_id)
                if status == "retry":
                    attempts[job_id] = attempts.get(job_id, 0) + 1
                    if attempts[job_id] >= RETRIES or job is None:
                        return self.reply(200, {"status": "error"})
                    requeue_later(job)
                    return self.reply(200, {"status": "retry", "retry_in": RETRY_IN})
            return self.reply(200, {"status": status})
        if path == "/menu":
            return self.reply(200, {"categories": categories()})
        if path == "/license":
            return self.reply(403, {"message": "The licence server stand-in refuses every check."})
        self.reply(404, {"message": "Not found."})

    def smartpay(self, path, form):
        if path.startswith("/Pairing/"):
            if unquote(path[len("/Pairing/"):]) != options.terminal_code:
                return self.reply(400, {"error": "The pairing code is not the one on the terminal."})
            paired_registers.add(form.get("POSRegisterID", ""))
            return self.reply(200, {})
        if path == "/Transaction":
            if form.get("POSRegisterID") not in paired_registers:
                return self.reply(400, {"error": "This register is not paired."})
            number = str(next(serial))
            transactions[number] = {"result": DECISION, "amount": int(form.get("AmountTotal") or 0)}
            return self.reply(200, {"data": {"PollingUrl": self.base() + "/smartpay/Transaction/" + number}})
        self.reply(404, {"error": "Not found."})

    def log_message(self, fmt, *args):
        sys.stderr.write("shop: " + fmt % args + "\n")


def main(argv=None):
    parser = argparse.ArgumentParser(description="Shop website and Smartpay stand-in")
    parser.add_argument("port", type=int)
    parser.add_argument("--key", default="", help="device key the bridge API accepts")
    parser.add_argument("--apps", help="JSON file with the melredex-android update entry")
    parser.add_argument("--terminal-code", default="%06d" % random.randrange(1_000_000))
    parser.parse_args(argv, namespace=options)
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    print("shop stand-in on http://127.0.0.1:%d/shop; pairing code %s; terminal code %s"
          % (server.server_address[1], issue_code(), options.terminal_code), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
