// Finds the live room the creator console shows. Called as (script)(key, operation) with
// operation "start", "read" or "close"; key names this probe's state on the page. Returns a JSON
// string: {"status":"pending"} while nothing is found yet, {"status":"live","roomId":"<digits>"}
// once exactly one room id is seen, {"status":"ambiguous"} for more than one and
// {"status":"closed"} after close. The console's markup could not be seen when this was written:
// the room id is read from the page address (room_id, roomId, live_room_id) and from elements
// that carry it as data-room-id or data-roomid.
(function (key, operation) {
  if (operation === "close") {
    delete window[key];
    return JSON.stringify({ status: "closed" });
  }
  if (operation === "start") window[key] = { started: Date.now() };
  if (!window[key]) return JSON.stringify({ status: "closed" });
  var found = {};
  var take = function (value) {
    if (/^[0-9]{6,32}$/.test(value || "") && /[1-9]/.test(value)) found[value] = true;
  };
  var address = location.search + "&" + location.hash.replace(/^#[^?]*\??/, "");
  address.replace(/[?&](room_id|roomId|live_room_id)=([^&#]*)/g, function (match, name, value) {
    take(decodeURIComponent(value));
    return match;
  });
  Array.prototype.forEach.call(document.querySelectorAll("[data-room-id],[data-roomid]"), function (element) {
    take(element.getAttribute("data-room-id") || element.getAttribute("data-roomid"));
  });
  var rooms = Object.keys(found);
  if (rooms.length === 0) return JSON.stringify({ status: "pending" });
  if (rooms.length > 1) return JSON.stringify({ status: "ambiguous" });
  return JSON.stringify({ status: "live", roomId: rooms[0] });
})
