<%@ page contentType="text/html;charset=UTF-8" import="com.esri.rf.HttpException,com.esri.rf.util.RUtil" %><%
    HttpException he = (HttpException) request.getAttribute("exception");
%><!DOCTYPE html>
<html lang="en">
<head><title>Error: <%= he.getErrorCode() %></title></head>
<body>
<h2>Error: <%= he.getErrorCode() %></h2>
<div class="error"><%= RUtil.encodeHtml(he.getMessage()) %></div>
</body>
</html>
