<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" session="false" trimDirectiveWhitespaces="true" import="com.obvario.gms.constant.TypeMapping" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>我的问题</title></head>
<body>
<h1>我的问题</h1>
<%@ include file="identity.jspf" %>
<p>共 ${totalSize} 个问题，第 ${current} 页</p>
<c:choose>
<c:when test="${empty lists}"><p>暂无问题。</p></c:when>
<c:otherwise>
<table>
<tr><th>类型</th><th>描述</th><th>状态</th><th>提交时间</th><th></th></tr>
<c:forEach items="${lists}" var="q">
<c:url var="detailUrl" value="/jsp/detail"><c:param name="questionId" value="${q.questionId}"/><%@ include file="idParams.jspf" %></c:url>
<tr>
<td>${fn:escapeXml(TypeMapping.getTypeName(q.questionType))}</td>
<%-- addNewQuestion stores line breaks as the two characters \r and \n --%>
<td>${fn:escapeXml(fn:replace(fn:replace(q.qDescribe, '\\r', ''), '\\n', ' '))}</td>
<td><%@ include file="state.jspf" %></td>
<td>${fn:escapeXml(q.createTime)}</td>
<td><a href="${fn:escapeXml(detailUrl)}">详情</a></td>
</tr>
</c:forEach>
</table>
</c:otherwise>
</c:choose>
<p>
<c:if test="${current > 1}"><c:url var="prevUrl" value="/jsp/question"><c:param name="pageNumber" value="${current - 1}"/><%@ include file="idParams.jspf" %></c:url><a href="${fn:escapeXml(prevUrl)}">上一页</a></c:if>
<c:if test="${current * 10 < totalSize and current < 100}"><c:url var="nextUrl" value="/jsp/question"><c:param name="pageNumber" value="${current + 1}"/><%@ include file="idParams.jspf" %></c:url> <a href="${fn:escapeXml(nextUrl)}">下一页</a></c:if>
</p>
</body>
</html>
