<%@ page contentType="text/html;charset=UTF-8" import="com.esri.rf.*,com.esri.rf.util.RUtil" %><%
    RRequest rreq = RRequest.getInstance(request);
    RView view = rreq.getView();
%><!DOCTYPE html>
<html lang="en">
<head><title><%= RUtil.encodeHtml(view.getTitle()) %></title></head>
<body>
<% rreq.include(pageContext, view.getHeaderJsp(), null); %>
<div class="breadcrumbs">
<% for (Breadcrumb crumb : rreq.getBreadcrumbs()) { %>
  <a href="<%= RUtil.encodeHtml(crumb.getUrl()) %>"><%= crumb.getName() %></a> &gt;
<% } %>
</div>
<h2><%= RUtil.encodeHtml(view.getTitle()) %></h2>
<% for (String message : rreq.getErrorMessages()) { %>
<div class="error"><%= RUtil.encodeHtml(message) %></div>
<% } %>
<% rreq.include(pageContext, view.getContentJsp(), null); %>
<div class="links">
<% if (view.getJsonUrl() != null) { %>
  <a href="<%= RUtil.encodeHtml(view.getJsonUrl()) %>">JSON</a>
<% } %>
<% for (RLink link : view.getLinks()) { %>
  <a href="<%= RUtil.encodeHtml(link.getUrl()) %>"<%= link.getTarget() == null ? "" : " target=\"" + RUtil.encodeHtml(link.getTarget()) + "\"" %>><%= RUtil.encodeHtml(link.getName()) %></a>
<% } %>
</div>
</body>
</html>
