<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" session="false" trimDirectiveWhitespaces="true" import="com.obvario.gms.constant.TypeMapping" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="q" value="${question}"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>问题详情</title></head>
<body>
<h1>问题详情</h1>
<%@ include file="identity.jspf" %>
<p>类型：${fn:escapeXml(TypeMapping.getTypeName(q.questionType))}<br>
状态：<%@ include file="state.jspf" %><br>
提交时间：${fn:escapeXml(q.createTime)}<br>
发生时间：${fn:escapeXml(q.chargeTime)}<br>
充值金额：<fmt:formatNumber value="${q.chargeAmount / 100}" minFractionDigits="2" maxFractionDigits="2" groupingUsed="false"/> 元<br>
手机号：${fn:escapeXml(q.phoneNumber)}</p>
<%-- addNewQuestion stores line breaks as the two characters \r and \n --%>
<div style="white-space: pre-wrap">${fn:replace(fn:replace(fn:escapeXml(q.qDescribe), '\\r', ''), '\\n', '&#10;')}</div>
<p><c:forEach items="${[q.picture1, q.picture2, q.picture3]}" var="pic"><c:if test="${not empty pic}"><img src="${fn:escapeXml(pic)}" alt="截图" width="300"> </c:if></c:forEach></p>

<h2>回复</h2>
<c:forEach items="${replyLists}" var="r">
<p><b>${fn:escapeXml(r.handleUsername)}</b>　${fn:escapeXml(r.handleTime)}</p>
<div style="white-space: pre-wrap">${fn:escapeXml(r.content)}</div>
<p><c:forEach items="${[r.appendPic1, r.appendPic2, r.appendPic3]}" var="pic"><c:if test="${not empty pic}"><img src="${fn:escapeXml(pic)}" alt="图片" width="300"> </c:if></c:forEach></p>
</c:forEach>
<c:if test="${empty replyLists}"><p>暂无回复。</p></c:if>

<h2>补充说明</h2>
<form method="post" action="${pageContext.request.contextPath}/jsp/addNewReply" enctype="multipart/form-data" accept-charset="UTF-8">
<%@ include file="idFields.jspf" %>
<input type="hidden" name="questionId" value="${fn:escapeXml(q.questionId)}">
<p><textarea name="describe" rows="4" cols="40" required></textarea></p>
<p><input type="file" name="fileField" accept=".jpg,.jpeg,.png"><br>
<input type="file" name="fileField" accept=".jpg,.jpeg,.png"><br>
<input type="file" name="fileField" accept=".jpg,.jpeg,.png"></p>
<p><button type="submit">回复</button></p>
</form>

<c:if test="${q.isCompleted == 1 and q.hideImage != 1}">
<form method="post" action="${pageContext.request.contextPath}/jsp/deleteQuestionImage">
<%@ include file="idFields.jspf" %>
<input type="hidden" name="questionId" value="${fn:escapeXml(q.questionId)}">
<p><button type="submit">删除本问题的图片</button></p>
</form>
</c:if>

<c:url var="questionUrl" value="/jsp/question"><%@ include file="idParams.jspf" %></c:url>
<p><a href="${fn:escapeXml(questionUrl)}">返回我的问题</a></p>
</body>
</html>
