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
<Sheet name="Shelves">
<Block position="1_0"><Header><Cell>Fruit</Cell><Cell>Boxes</Cell></Header>
<Row><Cell>Apple</Cell><Cell type="integer">3</Cell></Row>
<Row><Cell>Banana</Cell><Cell type="integer">5</Cell></Row></Block>
<Block position="1_1"><Header><Cell>Vegetables</Cell><Cell>Boxes</Cell></Header>
<Row><Cell>Carrot</Cell><Cell type="integer">4</Cell></Row></Block>
<Block position="1_2"><Header><Cell>Drinks</Cell><Cell>Boxes</Cell></Header>
<Row><Cell>Water</Cell><Cell type="integer">6</Cell></Row></Block>
<Block position="0_0"><Row><Cell colspan="2" style="font-weight: bold">Boxes by shelf</Cell></Row></Block>
<Block position="3_0"><Title>Note</Title><Row><Cell colspan="2">Counted on Monday</Cell></Row></Block>
</Sheet>
</Excel></wr:ExcelWrite>
</wr:Page>
