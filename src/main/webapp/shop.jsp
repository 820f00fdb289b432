<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<wr:Page page="shop">
<html>
<head><title>Shop</title></head>
<body>
<h1>Shop</h1>
<a id="partner" href="<wr:Link link="shop2partner"/>">Ask the partner module</a>
</body>
</html>
</wr:Page>
