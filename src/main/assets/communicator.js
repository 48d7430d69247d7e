// The page's side of the app's messaging, injected into the pages of the messaging activation and the Together
// tab. The app fills in, with String.format, 1: the name of the object it puts on window; 2: the name the app's
// messages carry in "source" (they come as window.postMessage).
(function () {
    if (window['%1$s']) return;
    var listeners = [];
    window.addEventListener('message', function (event) {
        var message = event.data;
        if (typeof message === 'string') {
            try { message = JSON.parse(message); } catch (e) { return; }
        }
        if (!message || message.source !== '%2$s') return;
        listeners.forEach(function (listener) { listener(message); });
    });
    window['%1$s'] = {
        // sends a message to the app (its JavaScript interface AndroidInterface): an object as JSON, a string as it is
        send: function (message) {
            AndroidInterface.onMessage(typeof message === 'string' ? message : JSON.stringify(message));
        },
        // calls the listener with each message (an object) that the app posts to the page
        addListener: function (listener) { listeners.push(listener); }
    };
})();
