<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<wr:Page page="categories">
<wr:Report template="list.jasper" type="pdf"><Report>
<ReportFileName>Categories</ReportFileName>
<Title>Categories</Title>
<Row><Name>Fruit</Name><Value>3</Value></Row>
<Row><Name>Vegetables</Name><Value>2</Value></Row>
</Report></wr:Report>
</wr:Page>
