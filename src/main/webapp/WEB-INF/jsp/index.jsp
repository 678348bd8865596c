<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" session="false" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- Route "index"; anonymousIndex.jsp includes this page. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>客服中心</title></head>
<body>
<h1>客服中心</h1>
<%@ include file="identity.jspf" %>
<c:url var="commonUrl" value="/jsp/dynamicRouting"><c:param name="route" value="common"/><%@ include file="idParams.jspf" %></c:url>
<c:url var="rechargeUrl" value="/jsp/dynamicRouting"><c:param name="route" value="recharge"/><%@ include file="idParams.jspf" %></c:url>
<c:url var="questionUrl" value="/jsp/question"><%@ include file="idParams.jspf" %></c:url>
<ul>
<li><a href="${fn:escapeXml(commonUrl)}">提交问题</a></li>
<li><a href="${fn:escapeXml(rechargeUrl)}">充值问题</a></li>
<%-- /jsp/question needs a server and a role, which the anonymous page has not got. --%>
<c:if test="${map.serverid != null and map.roleid != null}"><li><a href="${fn:escapeXml(questionUrl)}">我的问题</a></li></c:if>
</ul>
</body>
</html>
