<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" session="false" trimDirectiveWhitespaces="true" %>
<%-- The recharge form is the question form of common.jsp with map.question_type fixed (hidden questionType and serverId). --%>
<%@ include file="common.jsp" %>
