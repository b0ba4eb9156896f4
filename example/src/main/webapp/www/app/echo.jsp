<%@ page import="com.esri.rf.RRequest,com.esri.rf.util.RUtil" %>
<pre><%= RUtil.encodeHtml(RRequest.getInstance(request).paramsToJson().toString(2)) %></pre>
