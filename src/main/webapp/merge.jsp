<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<wr:Page page="merge">
<wr:MergeReports><URLSet>
<URL>/products.do</URL>
<URL>/categories.do</URL>
</URLSet></wr:MergeReports>
</wr:Page>
