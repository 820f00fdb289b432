<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.cyderex.rtx.RTXException, com.cyderex.rtx.blob.Blobs, com.cyderex.web.mvc.WebConstants, com.cyderex.web.mvc.reports.ReportTag" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<wr:Page page="products">
<c:forTokens var="product" items="Apple:1.20,Banana:0.50,Cherry:3.00" delims=",">
<c:if test="${empty filter or fn:contains(product, filter)}"><c:set var="rows" value="${rows},${product}"/></c:if>
</c:forTokens>
<%
    try {
        pageContext.setAttribute("attachmentBlob",
                Blobs.of(pageContext.findAttribute("attachment"), WebConstants.RTX_KEY.get(application)));
    } catch (RTXException e) {
        throw new ServletException(e);
    }
%>
<wr:Report template="list.jasper" noResultTemplate="noResult.jasper" type="${empty type ? 'pdf' : type}"><Report>
<c:if test="${not empty rows}">
<ReportFileName>Products</ReportFileName>
<Title>Products</Title>
<Attachment><% ReportTag.writeBLOBFilePath(pageContext, "attachmentBlob"); %></Attachment>
<c:forTokens var="row" items="${rows}" delims=","><Row><Name><c:out value="${fn:substringBefore(row, ':')}"/></Name><Value><c:out value="${fn:substringAfter(row, ':')}"/></Value></Row>
</c:forTokens>
</c:if>
</Report></wr:Report>
</wr:Page>
