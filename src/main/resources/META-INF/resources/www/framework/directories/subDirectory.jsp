<%@ page import="com.esri.rf.RRequest,com.esri.rf.util.RUtil,com.esri.arcgis.discovery.json.*" %><%
    JSONObject listing = RRequest.getInstance(request).get("subDirectoryResponse");
    for (String kind : new String[] { "folders", "files" }) {
        JSONArray entries = listing.optJSONArray(kind);
%>
<h3><%= kind %></h3>
<ul>
<% for (int i = 0; i < entries.length(); i++) { JSONObject entry = (JSONObject) entries.get(i); %>
  <li><a href="<%= RUtil.encodeHtml(entry.getString("url")) %>"><%= RUtil.encodeHtml(entry.getString("name")) %></a></li>
<% } %>
</ul>
<% } %>
