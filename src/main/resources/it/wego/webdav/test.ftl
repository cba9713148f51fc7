<!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>WebDAV test</title>
</head>
<body>
<a href="#" onclick="(${javascriptFunction?html})(); return false;">Open test.doc</a>
</body>
</html>
