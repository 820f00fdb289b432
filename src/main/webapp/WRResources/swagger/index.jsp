<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- The REST summary page: Swagger UI, from the swagger-ui webjar, over the module's api-docs document. --%>
<c:set var="swaggerUi" value="${wrBaseURI}/webjars/swagger-ui/5.17.14"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><c:out value="${wrProjectName}"/> - REST Web Services</title>
<link rel="stylesheet" href="<c:out value="${swaggerUi}"/>/swagger-ui.css">
</head>
<body>
<div id="swagger-ui"></div>
<script src="<c:out value="${swaggerUi}"/>/swagger-ui-bundle.js"></script>
<script src="<c:out value="${swaggerUi}"/>/swagger-ui-standalone-preset.js"></script>
<script>
window.onload = function () {
    window.ui = SwaggerUIBundle({
        url: "<c:out value="${wrBaseURI}"/>/api-docs.do",
        dom_id: "#swagger-ui",
        presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
        layout: "StandaloneLayout"
    });
};
</script>
</body>
</html>
