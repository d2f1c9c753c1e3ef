// Reads the comments now visible in the creator console's comment list. Evaluated as a plain
// script; its value is a JSON string of
// {"version":1,"source":"page_preview","status":...,"comments":[{"name","text"}]} with at most the
// last 10 visible comments (oldest first), and comments only when status is "matched".
// The console's markup could not be seen when this was written: the list is the one visible
// element whose class or data-e2e names a comment list, and each of its rows gives the name from
// an element whose class names a nick or name and the text from one that names content, text or
// a message, or else from a "name：text" row.
(function () {
  var result = function (status, comments) {
    return JSON.stringify({ version: 1, source: "page_preview", status: status, comments: comments || [] });
  };
  if (location.protocol !== "https:" ||
      ["buyin.jinritemai.com", "buyin.douyinec.com"].indexOf(location.hostname) < 0) {
    return result("unsupported_page");
  }
  var visible = function (element) {
    var box = element.getBoundingClientRect();
    return box.width > 0 && box.height > 0 && box.bottom > 0 && box.right > 0 &&
      box.top < window.innerHeight && box.left < window.innerWidth;
  };
  var names = function (element) {
    return (String(element.className && element.className.baseVal !== undefined ?
      element.className.baseVal : element.className) + " " + (element.getAttribute("data-e2e") || "")).toLowerCase();
  };
  var lists = Array.prototype.filter.call(document.querySelectorAll("[class],[data-e2e]"), function (element) {
    return /comment/.test(names(element)) && /(list|container|wrap|box|panel)/.test(names(element)) && visible(element);
  });
  // Only the outermost candidates count; a list inside another list is part of it.
  lists = lists.filter(function (element) {
    return !lists.some(function (other) { return other !== element && other.contains(element); });
  });
  if (lists.length === 0) return result("no_container");
  if (lists.length > 1) return result("multiple_containers");
  var list = lists[0];
  if (list.getElementsByTagName("*").length > 5000) return result("too_large");
  while (list.children.length === 1) list = list.children[0];
  var clean = function (value) {
    return String(value || "").replace(/[\u0000-\u001f\u007f\s]+/g, " ").trim();
  };
  // Kept only when whole: no lone surrogate halves, and within 100 and 1000 UTF-16 units.
  var whole = function (value, limit) {
    return value.length > 0 && value.length <= limit &&
      !/[\ud800-\udbff](?![\udc00-\udfff])|(^|[^\ud800-\udbff])[\udc00-\udfff]/.test(value);
  };
  var part = function (row, pattern) {
    var found = Array.prototype.filter.call(row.querySelectorAll("[class]"), function (element) {
      return pattern.test(names(element));
    });
    return found.length ? clean(found[0].innerText || found[0].textContent) : "";
  };
  var comments = [];
  Array.prototype.forEach.call(list.children, function (row) {
    if (!visible(row)) return;
    var name = part(row, /(nick|name)/);
    var text = part(row, /(content|text|msg|message)/);
    if (!name || !text) {
      var line = clean(row.innerText || row.textContent);
      var cut = line.search(/[：:]/);
      if (cut > 0) {
        name = clean(line.slice(0, cut));
        text = clean(line.slice(cut + 1));
      }
    }
    if (whole(name, 100) && whole(text, 1000)) comments.push({ name: name, text: text });
  });
  return result("matched", comments.slice(-10));
})();
