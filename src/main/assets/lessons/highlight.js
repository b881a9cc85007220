// Lesson highlights, kept through the app's HighlightBridge (load(): saved JSON array; save(state)).
(function () {
    var bridge = window.HighlightBridge;
    var list = [];

    // Wraps the range's contents in <mark class="hl">.
    function wrap(range) {
        var mark = document.createElement('mark');
        mark.className = 'hl';
        mark.appendChild(range.extractContents());
        range.insertNode(mark);
    }

    // Returns a range over the first occurrence of text in the body, or null.
    function find(text) {
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
        var nodes = [], all = '', node;
        while ((node = walker.nextNode())) {
            nodes.push({ node: node, start: all.length });
            all += node.nodeValue;
        }
        var index = all.indexOf(text);
        if (index < 0) return null;
        var range = document.createRange();
        for (var i = 0; i < nodes.length; i++) {
            var n = nodes[i], end = n.start + n.node.nodeValue.length;
            if (index >= n.start && index < end) range.setStart(n.node, index - n.start);
            if (index + text.length > n.start && index + text.length <= end) {
                range.setEnd(n.node, index + text.length - n.start);
                return range;
            }
        }
        return null;
    }

    function restore() {
        var state = bridge ? bridge.load() : null;
        if (!state) return;
        try { list = JSON.parse(state) || []; } catch (e) { list = []; }
        list.forEach(function (text) {
            var range = find(text);
            if (range) wrap(range);
        });
    }

    function onSelect() {
        var selection = window.getSelection();
        if (!selection || selection.isCollapsed || selection.rangeCount === 0) return;
        var text = selection.toString().trim();
        if (!text) return;
        wrap(selection.getRangeAt(0));
        selection.removeAllRanges();
        list.push(text);
        if (bridge) bridge.save(JSON.stringify(list));
    }

    window.addEventListener('load', restore);
    document.addEventListener('mouseup', onSelect);
    document.addEventListener('touchend', onSelect);
})();
