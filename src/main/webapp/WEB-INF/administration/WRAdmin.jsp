<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The admin console: the General, Protection and Localization sections. --%>
<html>
<head><title>Administration</title></head>
<body>
<h1>Administration of <c:out value="${applicationName}"/></h1>
<h2>General</h2>
<table id="general">
<tr><td>Host</td><td id="host"><c:out value="${general.hostName} (${general.ip})"/></td></tr>
<tr><td>Port</td><td id="port"><c:out value="${general.port}"/></td></tr>
<tr><td>Context</td><td id="context"><c:out value="${general.path}"/></td></tr>
<tr><td>Users</td><td id="users"><c:out value="${general.users}"/></td></tr>
<tr><td>Pages</td><td id="pages"><c:out value="${general.pages}"/></td></tr>
<tr><td>Components</td><td id="components"><c:out value="${general.components}"/></td></tr>
</table>
<c:if test="${general.showActivationLink}"><p><a id="activationRequest" href="${wrBaseURI}wr-resource/activation-request.cyderex">Activation request</a></p></c:if>
<c:if test="${not empty general.exception}"><p class="error"><c:out value="${general.exception}"/></p></c:if>
<h2>Protection</h2>
<form method="post" action="${wrBaseURI}admin.do">
<c:forEach var="module" items="${protection.missingModules}">
<p class="missingModule"><input type="checkbox" name="addedModules" value="<c:out value="${module.key}"/>" checked="checked"/> <c:out value="${module.id} ${module.name}"/></p>
</c:forEach>
<c:forEach var="module" items="${protection.wrongModules}">
<p class="wrongModule"><input type="checkbox" name="deletedModules" value="<c:out value="${module.key}"/>" checked="checked"/> <c:out value="${module.id} ${module.name}"/></p>
</c:forEach>
<input type="hidden" name="_addedModules" value="on"/><input type="hidden" name="_deletedModules" value="on"/>
<p id="missingModules">Missing modules: ${fn:length(protection.missingModules)}</p>
<c:if test="${protection.showUpdateButton}"><input type="submit" name="button:updateModules" value="Update protected modules"/></c:if>
</form>
<c:if test="${not empty protection.exception}"><p class="error"><c:out value="${protection.exception}"/></p></c:if>
<c:if test="${not empty localization}">
<h2>Localization</h2>
<form method="post" action="${wrBaseURI}admin.do">
<p id="missingKeys">Missing keys: <c:out value="${localization.missingKeyCount}"/></p>
<c:forEach var="key" items="${localization.missingKeys}"><p class="missingKey"><c:out value="${key}"/></p></c:forEach>
<p id="invalidKeys">Invalid keys: <c:out value="${localization.invalidKeyCount}"/></p>
<c:forEach var="key" items="${localization.invalidKeys}"><p class="invalidKey"><c:out value="${key}"/></p></c:forEach>
<c:if test="${localization.showUpdateButton}"><input type="submit" name="button:updateBundle" value="Update the database bundle"/></c:if>
</form>
<c:if test="${not empty localization.exception}"><p class="error"><c:out value="${localization.exception}"/></p></c:if>
</c:if>
<form method="post" action="${wrBaseURI}admin.do"><input type="submit" name="button:logout" value="Log out"/></form>
</body>
</html>
