function() {
    var applet = document.getElementById('${appletId?js_string}');
    if (!applet) {
        var holder = document.createElement('div');
        holder.innerHTML = '${appletHtmlFragment?trim?js_string}';
        document.body.appendChild(holder);
        applet = document.getElementById('${appletId?js_string}');
    }
    applet.openDavUrl('${resourceUrl?js_string}');
}
