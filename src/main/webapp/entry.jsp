<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<wr:Page page="entry">
<html>
<head><title><spring:message code="entry.title"/></title></head>
<body>
<h1><spring:message code="entry.title"/></h1>
<form method="post" action="form_entry.do" enctype="multipart/form-data">
<input type="hidden" name="entry2result" value="<wr:Link link="entry2result"/>"/>
<spring:bind path="command.name"><p><spring:message code="entry.name"/> <input name="name" value="${status.value}"/> <span class="error" id="nameError">${status.errorMessage}</span></p></spring:bind>
<spring:bind path="command.age_locale"><p><spring:message code="entry.age"/> <input name="age_locale" value="${status.value}"/> <span class="error" id="ageError">${status.errorMessage}</span></p></spring:bind>
<p><spring:message code="entry.photo"/> <input type="file" name="photo.file"/></p>
<spring:bind path="command.photo.preload" htmlEscape="true"><input type="hidden" name="photo.preload" value="${status.displayValue}"/></spring:bind>
<input type="submit" name="button:entry2result" value="<spring:message code="entry.send"/>"/>
</form>
</body>
</html>
</wr:Page>
