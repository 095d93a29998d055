/*
 * Reader page script. MainActivity puts one section into #reader (data-token, data-section,
 * data-count, data-mode) and this script after it. Mode 0 scrolls that section; at its ends a turn
 * asks Java for the next or previous section (turn). Mode 1 is a continuous flow: neighbouring
 * sections are asked for (chapter) and inserted while scrolling, pages are measured per section
 * (measure/pagination) and far jumps go through seek. Every bridge call carries the page token.
 */
(function () {
	'use strict';
	var root = document.getElementById('reader');
	if (!root) return;
	var bridge = window.ReaderNavigation;
	var token = root.getAttribute('data-token');
	var count = +root.getAttribute('data-count') || 1;
	var continuous = root.getAttribute('data-mode') === '1';
	var seekSeq = 0, asked = {}, measured = [], measureTotal = 0, reportTimer = 0;

	function call(name) {
		var args = Array.prototype.slice.call(arguments, 1);
		if (bridge && bridge[name]) bridge[name].apply(bridge, [token].concat(args));
	}
	function sections() { return root.querySelectorAll('section.reader-section'); }
	function indexOf(s) { return +s.getAttribute('data-index'); }
	function scroller() { return document.scrollingElement || document.documentElement; }
	function viewHeight() { return window.innerHeight || 1; }
	function sectionEl(n) { return root.querySelector('section.reader-section[data-index="' + n + '"]'); }

	// the section at the top of the screen and how far into it the screen is; at the bottom of
	// the flow a short last section in view counts, so its neighbour can be asked for
	function position() {
		var list = sections(), el = scroller(), y = el.scrollTop, s = list[0];
		if (y + viewHeight() >= el.scrollHeight - 2) y = Math.max(y, list[list.length - 1].offsetTop);
		for (var i = 0; i < list.length; i++) if (list[i].offsetTop <= y + 1) s = list[i];
		var top = s.offsetTop, h = Math.max(1, s.offsetHeight - (list.length === 1 ? viewHeight() : 0));
		var f = Math.max(0, Math.min(1, (y - top) / h));
		return {index: indexOf(s), fraction: isFinite(f) ? f : 0, el: s};
	}
	function report() {
		var p = position();
		call('position', p.index, p.fraction);
		if (continuous && measureTotal > 0) {
			var page = 0;
			for (var i = 0; i < p.index && i < measured.length; i++) page += measured[i] || 0;
			page += Math.floor(p.fraction * (measured[p.index] || 1));
			call('pagination', Math.min(page, measureTotal), measureTotal);
		}
		if (continuous) fill(p.index);
	}
	function scheduleReport() {
		clearTimeout(reportTimer);
		reportTimer = setTimeout(report, 120);
	}
	function scrollToSection(n, fraction) {
		var s = sectionEl(n);
		if (!s) return false;
		var extra = sections().length === 1 ? viewHeight() : 0;
		scroller().scrollTop = s.offsetTop + fraction * Math.max(0, s.offsetHeight - extra);
		return true;
	}
	// continuous flow: ask for the neighbours while the reader nears either end; Java sends only
	// sections next to the one being read (current)
	function fill(current) {
		var list = sections(), el = scroller();
		if (!list.length) return;
		var first = indexOf(list[0]), last = indexOf(list[list.length - 1]);
		if (el.scrollTop + viewHeight() * 2 > el.scrollHeight && last <= current && last + 1 < count && !asked[last + 1]) {
			asked[last + 1] = true;
			call('chapter', last + 1);
		}
		if (el.scrollTop < viewHeight() && first >= current && first > 0 && !asked[first - 1]) {
			asked[first - 1] = true;
			call('chapter', first - 1);
		}
	}
	// lower case without soft hyphens and zero-width marks, runs of white space as one space (as
	// the search normalises text); map gets each kept character's offset
	function searchText(s, map) {
		var out = '';
		for (var i = 0; i < s.length; i++) {
			var c = s.charAt(i);
			if ('\u00ad\u200b\ufeff'.indexOf(c) >= 0 || /\s/.test(c) && out.charAt(out.length - 1) === ' ') continue;
			map.push(i);
			out += /\s/.test(c) ? ' ' : c;
		}
		return out.toLowerCase();
	}
	function makeSection(n, html) {
		var s = document.createElement('section');
		s.className = 'reader-section';
		s.setAttribute('data-index', n);
		s.innerHTML = html;
		return s;
	}

	window.readerTurn = function (delta) {
		var el = scroller(), step = Math.max(1, viewHeight() - 48);
		var atEnd = el.scrollTop + viewHeight() >= el.scrollHeight - 2, atStart = el.scrollTop <= 1;
		if (delta > 0 && atEnd || delta < 0 && atStart) {
			var p = position();
			if (continuous && p.index + delta >= 0 && p.index + delta < count) call('chapter', p.index + delta);
			else call('turn', delta > 0 ? 1 : -1);
			return;
		}
		el.scrollTop += delta * step;
		scheduleReport();
	};

	window.readerRestore = function (progress, index) {
		progress = Math.max(0, Math.min(0.999, +progress || 0));
		if (!scrollToSection(index, progress)) {
			if (continuous) call('seek', index, progress, ++seekSeq);
			return;
		}
		report();
	};

	window.readerRepaginate = function () {
		if (continuous) {
			measured = [];
			measureTotal = 0;
			var size = parseFloat(getComputedStyle(root).fontSize) || 16;
			call('measure', 0, Math.round(size));
		}
		report();
	};

	// counts matches as the search does: case-insensitive, without overlap, ignoring the soft
	// hyphens the page adds to words
	window.readerFind = function (query, matchIndex) {
		var q = searchText(String(query || ''), []), seen = 0;
		if (!q) return;
		var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null);
		for (var node = walker.nextNode(); node; node = walker.nextNode()) {
			var map = [], text = searchText(node.nodeValue, map), at = text.indexOf(q);
			while (at >= 0) {
				if (seen++ === Math.max(0, matchIndex)) {
					var range = document.createRange();
					range.setStart(node, map[at]);
					range.setEnd(node, map[at + q.length - 1] + 1);
					var mark = document.createElement('mark');
					mark.className = 'reader-find';
					range.surroundContents(mark);
					mark.scrollIntoView({block: 'center'});
					scheduleReport();
					return;
				}
				at = text.indexOf(q, at + q.length);
			}
		}
	};

	window.readerMeasure = function (t, n, emPx, html) {
		// a section already counted in this round: a second chain (load, then restore) stops here
		if (t !== token || measured[n]) return;
		var probe = document.createElement('div');
		probe.className = 'reader-measure';
		probe.style.cssText = 'position:absolute;visibility:hidden;left:0;top:0;width:' + root.clientWidth + 'px;font-size:' + emPx + 'px';
		probe.innerHTML = html;
		document.body.appendChild(probe);
		var pages = Math.max(1, Math.ceil(probe.offsetHeight / Math.max(1, viewHeight() - 48)));
		document.body.removeChild(probe);
		measured[n] = pages;
		measureTotal += pages;
		if (n + 1 < count && !measured[n + 1]) call('measure', n + 1, emPx);
		else report();
	};

	window.readerInsert = function (t, n, html) {
		if (t !== token || sectionEl(n)) return;
		var list = sections(), el = scroller();
		if (!list.length) return;
		var s = makeSection(n, html);
		if (n < indexOf(list[0])) {
			var before = el.scrollHeight;
			root.insertBefore(s, list[0]);
			el.scrollTop += el.scrollHeight - before;
		} else {
			root.appendChild(s);
		}
		delete asked[n];
		scheduleReport();
	};

	window.readerSeek = function (t, n, p, seq, parts) {
		if (t !== token || seq < seekSeq) return;
		seekSeq = seq;
		root.innerHTML = '';
		asked = {};
		for (var i = 0; i < parts.length; i++) root.appendChild(makeSection(parts[i].index, parts[i].html));
		scrollToSection(n, p);
		report();
	};

	window.addEventListener('scroll', scheduleReport, {passive: true});
	window.addEventListener('resize', function () { window.readerRepaginate(); });
	if (continuous) window.readerRepaginate();
})();
