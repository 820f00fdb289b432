<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<wr:Page page="calc">
<html>
<head><title><spring:message code="calc.title"/></title></head>
<body>
<h1><spring:message code="calc.title"/></h1>
<form method="post" action="form_calc.do">
<input type="hidden" name="calc2square" value="<wr:Link link="calc2square"/>"/>
<spring:bind path="command.number_locale"><p><spring:message code="calc.number"/> <input name="number_locale" value="${status.value}"/> <span class="error" id="numberError">${status.errorMessage}</span></p></spring:bind>
<input type="submit" name="button:calc2square" value="<spring:message code="calc.send"/>"/>
</form>
<p><a id="wizard" href="<wr:Link link="calc2wizard"/>"><spring:message code="calc.wizard"/></a></p>
</body>
</html>
</wr:Page>
