<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="order">
<html>
<head><title><spring:message code="order.title"/></title></head>
<body>
<h1><spring:message code="order.title"/></h1>
<form method="post" action="form_order.do">
<input type="hidden" name="order2ordered" value="<wr:Link link="order2ordered"/>"/>
<c:forEach begin="0" end="2" var="i"><p>
<spring:bind path="command.lines[${i}].name"><spring:message code="order.name"/> <input name="lines[${i}].name" value="${status.value}"/></spring:bind>
<spring:bind path="command.lines[${i}].quantity_locale"><spring:message code="order.quantity"/> <input name="lines[${i}].quantity_locale" value="${status.value}"/> <span class="error" id="quantityError${i}">${status.errorMessage}</span></spring:bind>
</p></c:forEach>
<input type="submit" name="button:order2ordered" value="<spring:message code="order.send"/>"/>
</form>
</body>
</html>
</wr:Page>
