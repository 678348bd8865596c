<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" session="false" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>链接已过期</title></head>
<body>
<h1>链接已过期</h1>
<p>请关闭本页，从游戏内重新打开客服页面。</p>
</body>
</html>
