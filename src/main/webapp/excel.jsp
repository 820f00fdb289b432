<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="excel">
<wr:ExcelWrite><Excel format="<c:out value="${format}"/>">
<FileName>Products</FileName>
<Sheet name="Products">
<Block>
<Title style="font-weight: bold">Products</Title>
<Header style="font-weight: bold; background-color: GREY_25_PERCENT"><Cell>Name</Cell><Cell>Price</Cell><Cell>In stock</Cell></Header>
<Row><Cell>Apple</Cell><Cell type="decimal" dataFormat="0.00">1.20</Cell><Cell type="boolean">yes</Cell></Row>
<Row><Cell>Banana</Cell><Cell type="decimal" dataFormat="0.00">0.50</Cell><Cell type="boolean">no</Cell></Row>
<Row><Cell>Cherry</Cell><Cell type="decimal" dataFormat="0.00">3.00</Cell><Cell type="boolean">yes</Cell></Row>
</Block>
</Sheet>
</Excel></wr:ExcelWrite>
</wr:Page>
