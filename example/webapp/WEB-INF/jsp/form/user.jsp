<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="jump" uri="urn:jump-bp:tags" %>
<!DOCTYPE html>
<html>
<head>
<title>User</title>
<link rel="stylesheet" href="${pageContext.request.contextPath}/themes/default/css/site.css">
</head>
<body>
<h1>User</h1>
<p class="error">${errorMsg}</p>
<jump:form model="user">
<form method="post" action="${pageContext.request.contextPath}/form/user.do">
<p><label>Name</label> <input type="text" name="name"></p>
<p><label>Gender</label> <input type="radio" name="gender" value="f"> f <input type="radio" name="gender" value="m"> m</p>
<p><label>Roles</label> <input type="checkbox" name="roles" value="admin"> admin <input type="checkbox" name="roles" value="user"> user</p>
<p><label>City</label> <select name="city"><option value="paris">Paris</option><option value="rome">Rome</option></select></p>
<p><label>Note</label> <textarea name="note"></textarea></p>
<p><input type="submit" value="Save"></p>
</form>
</jump:form>
</body>
</html>
