<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" session="false" trimDirectiveWhitespaces="true" %>
<%-- No server, role or VIP grade here (null in map): index.jsp leaves them out of its links. --%>
<%@ include file="index.jsp" %>
