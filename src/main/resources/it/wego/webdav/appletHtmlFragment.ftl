<applet id="${appletId?html}" code="it.wego.webdav.applet.DavResourceApplet" mayscript="mayscript" width="0" height="0" archive="${appletUrl?html}" alt="!! APPLET JAVA NON SUPPORTATE !!"/>
