<%@ page contentType="text/html;charset=UTF-8" import="com.nortedor.enpass.client.EnpassClient" %>
<%
EnpassClient sso = new EnpassClient(request, response);
if (!sso.doLogin() && sso.getReturnCode() == EnpassClient.RETURN_OK) {
    return;
}
%>
<html>
<body>
<p>enPass id: <%= sso.getSsoId() %></p>
<p>name: <%= sso.getValue("name") %></p>
<p>return: <%= sso.getReturnCode() %> <%= sso.getReturnMessage() %></p>
<p><a href="<%= sso.getLogoutUrl(request.getRequestURL().toString()) %>">Log out of enPass</a>
 | <a href="logout">Log out of this application</a> | <a href="logoutSI">End this session</a></p>
</body>
</html>
