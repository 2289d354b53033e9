// The page's side of the "starling" bridge: plain controls and the hooks the app calls.
"use strict";
const starling = globalThis.starling;
const say = (text) => { document.getElementById("status").textContent = text; };
let polls = 0;
let lock = "none";

globalThis.__starlingListen = () => { polls += 1; say("Polled " + polls + " times"); };
globalThis.__starlingLastWord = () => say("Device is shutting down");
globalThis.__starlingSos = () => {
  const result = lock === "locked" ? "locked" : "queued";
  say(result === "queued" ? "SOS kept to send" : "Unlock to send the SOS");
  starling.sosSaid(result);
};
globalThis.__starlingFix = (lat, lng, acc) => say("At " + lat + ", " + lng + " (±" + acc + " m)");
globalThis.__starlingCheckin = (word) => say("Checked in" + (word ? ": " + word : ""));

document.addEventListener("DOMContentLoaded", () => {
  starling.lock(lock);
  const box = document.getElementById("listen");
  box.checked = JSON.parse(starling.listenState()).on;
  box.onchange = () => { box.checked = JSON.parse(starling.listen(box.checked)).on; };
  document.getElementById("share").onclick = () => starling.shareStart(false);
  document.getElementById("stop").onclick = () => starling.shareStop();
  document.getElementById("sos").onclick = () => globalThis.__starlingSos();
});
