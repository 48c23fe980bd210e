"""Stand-in for the broadcast schedule, http://help-service.example/armlh/scheduler.php.

Reads schedule.json (broadcasts with id, title, descr, a daily start time "HH:MM" and a duration in
minutes) and answers {"hash": H, "list": [...]} where each broadcast's interval is the seconds from
now to its start today, negative once it has begun; a request whose hash equals H gets {"hash": H}.
"""
import datetime
import hashlib
import json
import os

SCHEDULE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "schedule.json")


def answer(request_hash):
    with open(SCHEDULE, "rb") as f:
        data = f.read()
    schedule_hash = hashlib.md5(data).hexdigest()
    if request_hash == schedule_hash:
        return json.dumps({"hash": schedule_hash})
    now = datetime.datetime.now()
    items = []
    for b in json.loads(data):
        hours, minutes = (int(x) for x in b["start"].split(":"))
        start = now.replace(hour=hours, minute=minutes, second=0, microsecond=0)
        items.append({"id": b["id"], "title": b["title"], "descr": b["descr"],
                      "interval": int((start - now).total_seconds()), "duration": b["duration"]})
    return json.dumps({"hash": schedule_hash, "list": items})
