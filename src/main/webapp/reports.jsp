<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<wr:Page page="reports">
<html>
<head><title>Reports</title></head>
<body>
<h1>Reports</h1>
<ul>
<li><a id="productsPdf" href="<wr:Link link="reports2productsPdf"/>">Products (PDF)</a></li>
<li><a id="productsRtf" href="<wr:Link link="reports2productsRtf"/>">Products (RTF)</a></li>
<li><a id="productsXls" href="<wr:Link link="reports2productsXls"/>">Products (XLS)</a></li>
<li><a id="noProducts" href="<wr:Link link="reports2noProducts"/>">Products named Durian (PDF)</a></li>
<li><a id="merge" href="<wr:Link link="reports2merge"/>">Products and categories in one PDF</a></li>
<li><a id="excelXls" href="<wr:Link link="reports2excelXls"/>">Excel export (XLS)</a></li>
<li><a id="excelXlsx" href="<wr:Link link="reports2excelXlsx"/>">Excel export (XLSX)</a></li>
</ul>
</body>
</html>
</wr:Page>
