<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" session="false" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>页面不存在</title></head>
<body>
<h1>页面不存在</h1>
<p>链接无效或问题不存在。请从游戏内重新打开客服页面。</p>
</body>
</html>
