<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" session="false" trimDirectiveWhitespaces="true" import="com.obvario.gms.constant.TypeMapping" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- The question form. recharge.jsp includes this page: there map.question_type (1) fixes the type and
     map.gameServerInfos is absent, so type and serverId go as hidden fields. --%>
<c:set var="fixedType" value="${map.question_type}"/>
<jsp:useBean id="now" class="java.util.Date"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>${empty fixedType ? '提交问题' : '充值问题'}</title></head>
<body>
<h1>${empty fixedType ? '提交问题' : '充值问题'}</h1>
<%@ include file="identity.jspf" %>
<form method="post" action="${pageContext.request.contextPath}/jsp/addNewQuestion" enctype="multipart/form-data" accept-charset="UTF-8">
<%@ include file="idFields.jspf" %>
<input type="hidden" name="platform" value="${fn:escapeXml(map.platform)}">
<c:choose>
<c:when test="${not empty fixedType}">
<input type="hidden" name="questionType" value="${fn:escapeXml(fixedType)}">
<p>问题类型：${fn:escapeXml(TypeMapping.getTypeName(fixedType))}</p>
</c:when>
<c:otherwise>
<p><label>问题类型 <select name="questionType" required>
<c:forEach items="${TypeMapping.values()}" var="t"><option value="${t.index}">${fn:escapeXml(t.typeName)}</option></c:forEach>
</select></label></p>
</c:otherwise>
</c:choose>
<c:if test="${not empty map.gameServerInfos}">
<p><label>服务器 <select name="serverId">
<c:forEach items="${map.gameServerInfos}" var="s"><option value="${s.serverid}"${s.serverid == map.serverid ? ' selected' : ''}>${fn:escapeXml(s.servername)}</option></c:forEach>
</select></label></p>
</c:if>
<p><label>问题描述<br><textarea name="describe" rows="6" cols="40" required></textarea></label></p>
<p><label>发生时间 <input type="text" name="questionTime" required placeholder="yyyy-MM-dd HH:mm:ss"
  pattern="\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}" value="<fmt:formatDate value="${now}" pattern="yyyy-MM-dd HH:mm:ss"/>"></label></p>
<p><label>手机号 <input type="tel" name="phoneNumber" required pattern="1[3-9]\d{9}" maxlength="11"></label></p>
<p><label>充值金额（元） <input type="number" name="chargeAmount" min="0" step="0.01"${empty fixedType ? '' : ' required'}></label></p>
<p>截图（jpg、jpeg、png，最多三张）<br>
<input type="file" name="fileField" accept=".jpg,.jpeg,.png"><br>
<input type="file" name="fileField" accept=".jpg,.jpeg,.png"><br>
<input type="file" name="fileField" accept=".jpg,.jpeg,.png"></p>
<p><button type="submit">提交</button></p>
</form>
</body>
</html>
