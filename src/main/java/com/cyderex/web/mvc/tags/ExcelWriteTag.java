/*
 * Turns the XML that a JSP page writes into this tag's body into an Excel workbook, then redirects
 * the browser to a URL for the generated file. doEndTag parses the buffered body with dom4j. It
 * builds one sheet per Sheet element, or a single sheet from top-level Block elements. It writes
 * the workbook to a temporary file stored in the session under the output file name. Blocks are
 * placed on a grid by getBlockAsGrid, and writeBlocks turns each block's grid slot into a top-left
 * cell using getBlockFirstRow and getBlockFirstColumn. Cells are then filled by writeCell and
 * styled by setCellStyle. Conditional formatting runs after a sheet's blocks are written, because
 * its open-ended regions depend on the rows already present.
 */
package com.cyderex.web.mvc.tags;

import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.excel.WorkbookFactory;
import com.cyderex.rtx.excel.WorkbookHelper;
import com.cyderex.rtx.excel.WorkbookImage;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.collections.list.GrowthList;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;
import org.apache.poi.hssf.usermodel.HSSFPatternFormatting;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * JSP body tag; the container calls doStartTag, then doAfterBody, then doEndTag, where all the
 * work happens.
 */
public class ExcelWriteTag extends BodyTagSupport {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_EXCEL_FILE_NAME = "Excel.xls";

	/**
	 * Cells whose contentType attribute, lower-cased, is one of these keep their child markup as
	 * text instead of only the text content.
	 */
	private static final String[] XML_CONTENT_TYPES = new String[] { "text/xml", "text/html", "html", "xml" };

	/**
	 * Number of empty rows or columns left between neighbouring blocks, unless the root element
	 * gives a blockPadding attribute.
	 */
	private static final int DEFAULT_BLOCK_PADDING = 1;

	/**
	 * Maps the exact, case-sensitive operator attribute of a ConditionalFormattingRule element to
	 * the POI comparison code.
	 */
	private static final Map<String, Byte> COMPARISON_OPERATORS = new HashMap<String, Byte>();

	static {
		COMPARISON_OPERATORS.put("NO_COMPARISON", new Byte(ComparisonOperator.NO_COMPARISON));
		COMPARISON_OPERATORS.put("BETWEEN", new Byte(ComparisonOperator.BETWEEN));
		COMPARISON_OPERATORS.put("NOT_BETWEEN", new Byte(ComparisonOperator.NOT_BETWEEN));
		COMPARISON_OPERATORS.put("EQUAL", new Byte(ComparisonOperator.EQUAL));
		COMPARISON_OPERATORS.put("NOT_EQUAL", new Byte(ComparisonOperator.NOT_EQUAL));
		COMPARISON_OPERATORS.put("GT", new Byte(ComparisonOperator.GT));
		COMPARISON_OPERATORS.put("LT", new Byte(ComparisonOperator.LT));
		COMPARISON_OPERATORS.put("GE", new Byte(ComparisonOperator.GE));
		COMPARISON_OPERATORS.put("LE", new Byte(ComparisonOperator.LE));
	}

	/**
	 * Orders the blocks of one grid row by the column attribute that getBlockAsGrid writes. An
	 * unparsable value counts as 0. Since Collections.sort is stable, blocks with equal columns
	 * keep their document order.
	 */
	private static final Comparator BLOCK_COMPARATOR = new Comparator() {

		public int compare(Object o1, Object o2) {
			int col1 = NumberUtils.toInt(((Element) o1).attributeValue("column", ""));
			int col2 = NumberUtils.toInt(((Element) o2).attributeValue("column", ""));
			if (col1 > col2) {
				return 1;
			}
			if (col1 < col2) {
				return -1;
			}
			return 0;
		}
	};

	@Override
	public int doAfterBody() throws JspException {
		// The body is evaluated only once; its buffered output is consumed in doEndTag.
		return SKIP_BODY;
	}

	@Override
	public int doStartTag() throws JspException {
		// Buffering captures the body's output in bodyContent instead of sending it to the page,
		// so it can be parsed as XML.
		return EVAL_BODY_BUFFERED;
	}

	@Override
	public int doEndTag() throws JspException {
		// With no buffered body there is no XML to convert, so the page continues and no workbook
		// is produced.
		if (super.bodyContent == null) {
			return EVAL_PAGE;
		}
		FileOutputStream fos = null;
		try {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			HttpSession session = request.getSession();
			ServletContext servletContext = session.getServletContext();
			RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
			SAXReader reader = new SAXReader();
			// External general and parameter entities are not resolved while the body is parsed.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(bodyContent.getReader());
			Element root = document.getRootElement();
			// Takes the trimmed text of the FileName child element, falling back to the default
			// name when it is absent or blank.
			String fileName = StringUtils.defaultIfEmpty(StringUtils.trim(root.valueOf("FileName")), DEFAULT_EXCEL_FILE_NAME);
			String format = StringUtils.defaultIfEmpty(root.attributeValue("format"), "xls");
			// Replaces the extension with the format. For example, "Report.csv" with format xlsx
			// becomes "Report.xlsx". A name with no dot is kept whole, so "Report" becomes
			// "Report.xlsx".
			fileName = new StringBuilder(StringUtils.substringBeforeLast(fileName, ".").trim()).append(".").append(format).toString();

			// A missing or non-numeric blockPadding falls back to the default of 1.
			int blockPadding = NumberUtils.toInt(root.attributeValue("blockPadding", ""), DEFAULT_BLOCK_PADDING);
			// Only the exact value "xlsx" gives an XLSX workbook; any other format builds an XLS
			// workbook, though the file extension still uses the given format text.
			Workbook wb = "xlsx".equals(format) ? WorkbookFactory.createXLSXWorkbook() : WorkbookFactory.createXLSWorkbook();
			WorkbookHelper wbHelper = new WorkbookHelper(wb, rtx);

			// Rules are grouped by their raw sheet attribute text. The grouping is later matched
			// against sheet indices written as decimal strings, so "01" does not match sheet 1.
			Map<String, List<Element>> formattingRulesBySheetIndex = new HashMap<String, List<Element>>();
			List formattingRules = root.selectNodes("ConditionalFormattingRule");
			for (Iterator it = formattingRules.iterator(); it.hasNext();) {
				Element formattingRule = (Element) it.next();
				String sheetIndex = formattingRule.attributeValue("sheet");
				if (!formattingRulesBySheetIndex.containsKey(sheetIndex)) {
					List<Element> sheetFormattingRules = new ArrayList<Element>();
					sheetFormattingRules.add(formattingRule);
					formattingRulesBySheetIndex.put(sheetIndex, sheetFormattingRules);
				} else {
					formattingRulesBySheetIndex.get(sheetIndex).add(formattingRule);
				}
			}

			// Sheet elements are indexed from zero here, so a rule with sheet="0" applies to the
			// first Sheet element.
			List sheets = root.selectNodes("Sheet");
			if (!sheets.isEmpty()) {
				for (int i = 0; i < sheets.size(); i++) {
					Element currentSheet = (Element) sheets.get(i);
					String sheetName = currentSheet.attributeValue("name");
					// Sheet names are cut to their first 30 characters.
					if (sheetName != null && sheetName.length() > 30) {
						sheetName = sheetName.substring(0, 30);
					}
					Sheet sheet = wbHelper.createSheet(sheetName);
					List blocks = currentSheet.selectNodes("Block");
					writeBlocks(sheet, getBlockAsGrid(blocks), blockPadding, wbHelper);

					String sheetIndex = Integer.toString(i);
					// Rules are applied only to HSSF (xls) sheets, and only after the blocks are
					// written, since a -1 region bound is resolved from the rows present.
					if (sheet instanceof HSSFSheet && formattingRulesBySheetIndex.containsKey(sheetIndex)) {
						for (Iterator it = formattingRulesBySheetIndex.get(sheetIndex).iterator(); it.hasNext();) {
							createConditionalFormattingRule((Element) it.next(), (HSSFSheet) sheet, wbHelper);
						}
					}
				}
			} else {
				// Without Sheet elements, the single sheet is named after the file name without
				// its extension, and its rules are looked up under the key "1", not "0".
				Sheet sheet = wbHelper.createSheet(StringUtils.substringBeforeLast(fileName, "."));
				List blocks = root.selectNodes("Block");
				writeBlocks(sheet, getBlockAsGrid(blocks), blockPadding, wbHelper);
				if (sheet instanceof HSSFSheet && formattingRulesBySheetIndex.containsKey("1")) {
					for (Iterator it = formattingRulesBySheetIndex.get("1").iterator(); it.hasNext();) {
						createConditionalFormattingRule((Element) it.next(), (HSSFSheet) sheet, wbHelper);
					}
				}
			}
			// The temporary file is registered with the request's navigation context as a volatile
			// resource and keyed in the session by the final file name. The redirect path is the
			// resource servlet path plus "/" plus that same name.
			File tempFile = File.createTempFile("Excel_", "." + format);
			VolatileResources.register(WebConstants.NAVIGATION_CONTEXT_KEY.get(request), tempFile);
			fos = new FileOutputStream(tempFile);
			wb.write(fos);
			session.setAttribute(fileName, tempFile);
			String resourceServletPath = WebConstants.RESOURCE_SERVLET_PATH_KEY.get(pageContext.getServletContext());
			UriBuilder url = UriBuilderFactory.newUriBuilder(request, rtx);
			url.setPath(resourceServletPath + "/" + fileName);
			// An absolute URL is built only when the helper's ms reports useURLFragments.
			if (wbHelper.ms.useURLFragments()) {
				url.setAbsolute(true);
			}
			response.sendRedirect(response.encodeRedirectURL(url.build()));
		} catch (Throwable t) {
			throw new JspException(t);
		} finally {
			// The output stream is closed whether or not writing succeeded.
			IOUtils.closeQuietly(fos);
		}
		return EVAL_PAGE;
	}

	/**
	 * Builds one rule from operator, formula1 and an optional formula2, where blank counts as
	 * absent. The PatternFormatting child must exist, and its background attribute gives the fill
	 * background. Foreground and a numeric fill pattern are optional. The Region child gives
	 * zero-based bounds; a missing bound parses to 0.
	 */
	private void createConditionalFormattingRule(Element ruleElement, HSSFSheet sheet, WorkbookHelper wbHelper) {
		String operator = ruleElement.attributeValue("operator");
		String formula1 = ruleElement.attributeValue("formula1");
		String formula2 = StringUtils.isBlank(ruleElement.attributeValue("formula2")) ? null : ruleElement.attributeValue("formula2");

		HSSFConditionalFormattingRule rule = sheet.getSheetConditionalFormatting().createConditionalFormattingRule(
				COMPARISON_OPERATORS.get(operator).byteValue(), formula1, formula2);

		HSSFPatternFormatting patternFormatting = rule.createPatternFormatting();

		Element patternElement = (Element) ruleElement.selectSingleNode("PatternFormatting");
		patternFormatting.setFillBackgroundColor(wbHelper.getXLSColor(StringUtils.upperCase(patternElement.attributeValue("background"))));

		if (!StringUtils.isEmpty(patternElement.attributeValue("foreground"))) {
			patternFormatting.setFillForegroundColor(wbHelper.getXLSColor(StringUtils.upperCase(patternElement.attributeValue("foreground"))));
		}

		String pattern = patternElement.attributeValue("pattern");
		if (!StringUtils.isEmpty(pattern)) {
			patternFormatting.setFillPattern(NumberUtils.toShort(pattern));
		}

		Element regionElement = (Element) ruleElement.selectSingleNode("Region");
		int rowFrom = NumberUtils.toInt(regionElement.attributeValue("rowFrom"));
		int rowTo = NumberUtils.toInt(regionElement.attributeValue("rowTo"));
		// A rowTo of -1 means up to the last physical row. For example, 12 defined rows give rowTo
		// 11.
		rowTo = rowTo == -1 ? sheet.getPhysicalNumberOfRows() - 1 : rowTo;

		int colFrom = NumberUtils.toInt(regionElement.attributeValue("colFrom"));
		int colTo = NumberUtils.toInt(regionElement.attributeValue("colTo"));
		// A colTo of -1 uses the widest row among rows 0..rowTo. For example, a widest row of 5
		// defined cells gives colTo 4.
		colTo = colTo == -1 ? getPhysicalNumberOfColumns(sheet, rowTo) - 1 : colTo;

		CellRangeAddress[] regions = new CellRangeAddress[] { new CellRangeAddress(rowFrom, rowTo, colFrom, colTo) };

		sheet.getSheetConditionalFormatting().addConditionalFormatting(regions, rule);
	}

	/**
	 * The second argument is used as the last row index, inclusive. The result is the largest
	 * count of defined cells in any row, not the highest column index.
	 */
	private int getPhysicalNumberOfColumns(HSSFSheet sheet, int physicalRowCount) {
		int maxColsNumber = 0;
		for (int i = 0; i <= physicalRowCount; i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				// empty rows (e.g. padding between blocks) are not defined
				continue;
			}
			int colsNumber = row.getPhysicalNumberOfCells();
			if (colsNumber > maxColsNumber) {
				maxColsNumber = colsNumber;
			}
		}
		return maxColsNumber;
	}

	/**
	 * Groups blocks into grid rows using their "row_column" position attribute, which defaults to
	 * "0_0". The GrowthList fills skipped grid rows with null. For example, positions "2_1" and
	 * "0_0" give [[0_0], null, [2_1]]. Within a row the column number is only a sort key, so
	 * blocks "0_0" and "0_5" become list neighbours at indices 0 and 1.
	 */
	private List getBlockAsGrid(List blocks) {
		List blockGrid = new GrowthList();
		for (Iterator iterator = blocks.iterator(); iterator.hasNext();) {
			Element block = (Element) iterator.next();
			String position = StringUtils.defaultIfEmpty(block.attributeValue("position", ""), "0_0");
			// A position without "_", such as "3", gives row 3 and column 0, because
			// substringAfter returns an empty string.
			int blockRow = NumberUtils.toInt(StringUtils.substringBefore(position, "_"));
			int blockColumn = NumberUtils.toInt(StringUtils.substringAfter(position, "_"));
			// Setting past the current size makes the GrowthList grow to that index.
			if (blockRow >= blockGrid.size() || blockGrid.get(blockRow) == null) {
				blockGrid.set(blockRow, new ArrayList());
			}
			List row = (List) blockGrid.get(blockRow);
			row.add(block);
			// These attributes are read later by BLOCK_COMPARATOR and by both first-row and
			// first-column calculations.
			block.addAttribute("row", Integer.toString(blockRow));
			block.addAttribute("column", Integer.toString(blockColumn));
			// Sorting after each insert keeps every grid row ordered by column as blocks arrive in
			// any order.
			Collections.sort(row, BLOCK_COMPARATOR);
		}
		return blockGrid;
	}

	/**
	 * Writes every block in grid order. Each block gets an optional merged title row, then an
	 * optional header row, then its data rows. The method tracks the rightmost column reached and
	 * which columns hold images, so autosizing can run afterwards.
	 */
	private void writeBlocks(Sheet sheet, List blockGrid, int blockPadding, WorkbookHelper wbHelper) {
	    int columns = 0;
	    // One drawing is created per sheet and shared by every image cell written to it.
	    Drawing drawing = sheet.createDrawingPatriarch();
	    Set imageColumns = new HashSet();
		for (int gr = 0; gr < blockGrid.size(); gr++) {
			List gridRow = (List) blockGrid.get(gr);
			for (int gc = 0; gridRow != null && gc < gridRow.size(); gc++) {
				Element block = (Element) gridRow.get(gc);

				int firstRow = getBlockFirstRow(block, blockGrid, blockPadding);
				int firstColumn = getBlockFirstColumn(block, blockGrid, blockPadding);

				List headers = block.selectNodes("Header/Cell");
				Element blockTitle = (Element) block.selectSingleNode("Title");
				if (blockTitle != null) {
					Row titleRow = WorkbookHelper.getRow(sheet, firstRow);
					Cell titleCell = WorkbookHelper.getCell(titleRow, firstColumn);
					titleCell.setCellValue(wbHelper.createRichTextString(blockTitle.getText()));
					setCellStyle(titleCell, blockTitle, wbHelper);
					if (headers != null && headers.size() > 1) {
					    // The title spans the header width. For example, firstColumn 2 with 4
					    // header cells merges columns 2 to 5 on the title row.
					    CellRangeAddress reg = new CellRangeAddress(firstRow, firstRow, firstColumn, (short) (firstColumn + (headers.size() - 1)));
					    sheet.addMergedRegion(reg);
					} else {
						// Without headers, the title spans the cell count of the block's first
						// Row.
						List colspan = block.selectNodes("Row[1]/Cell");
						if (colspan != null && colspan.size() > 1) {
							CellRangeAddress reg = new CellRangeAddress(firstRow, firstRow, firstColumn, (short) (firstColumn + (colspan.size() - 1)));
							sheet.addMergedRegion(reg);
						}
					}
					// The title takes one row and the header the next, so data rows start below
					// both.
					firstRow++;
				}
				if (headers != null && headers.size() > 0) {
					setHeader(sheet, headers, firstRow, firstColumn, wbHelper);
					firstRow++;
				}
				List rows = block.selectNodes("Row");
				int rowIndex = firstRow;
				for (int r = 0; r < rows.size(); r++) {
					Element rowElement = (Element) rows.get(r);
					List cells = rowElement.selectNodes("Cell");
					Row row = WorkbookHelper.getRow(sheet, rowIndex);
					for (int c = 0; c < cells.size(); c++) {
					    Element cellElement = (Element) cells.get(c);
					    short columnIndex = (short) (firstColumn + c);
						Cell cell = writeCell(cellElement, row, rowIndex, columnIndex, drawing, wbHelper);
						setCellStyle(cell, cellElement, wbHelper);
						String type = getCellType(cellElement, wbHelper);
                        if ("image".equalsIgnoreCase(type) || "blob".equalsIgnoreCase(type)) {
                            // Column indexes are kept as strings and checked the same way when
                            // autosizing.
                            imageColumns.add(Integer.toString(columnIndex));
                        }
					}
					rowIndex++;
				}
				// Width is taken from the first Row only. For example, firstColumn 3 with 4 cells
				// makes columns at least 7, so columns 0 to 6 are autosized.
				columns = Math.max(columns, firstColumn + block.selectNodes("Row[1]/Cell").size());
			}
		}
		try {
			// Columns that received image or blob cells keep their width.
			for (int i = 0; i < columns; i++) {
			    if (!imageColumns.contains(Integer.toString(i))) {
		            sheet.autoSizeColumn(i, true);
			    }
			}
		} catch (Throwable t) {
		    //sometimes autoSize fails, in this case does not auto-size the columns
		}
	}

	/**
	 * Grid row 0 starts at its own firstRow attribute. For each earlier non-empty grid row, height
	 * is the tallest block, counting Rows plus one for a Title and one for a Header. The result
	 * then becomes max(result, tallest firstRow there) + height + padding. For example, a block
	 * above with a title, a header, 5 rows and firstRow="3", with padding 1, gives max(0, 2) + 7 +
	 * 1 = 10.
	 */
	private int getBlockFirstRow(Element block, List blockGrid, int blockPadding) {
		int row = 0;
		int blockGridRow = NumberUtils.toInt(block.attributeValue("row", ""));
		if (blockGridRow == 0) {
			return getRow(block.attributeValue("firstRow"));
		}
		for (int gr = 0; gr < blockGridRow; gr++) {
			List gridRow = (List) blockGrid.get(gr);
			if (gridRow != null) {
				int maxFirstRow = 0;
				int rows = 0;
				for (int i = 0; i < gridRow.size(); i++) {
					Element iBlock = (Element) gridRow.get(i);
					if (iBlock != null) {
						int blockRows = iBlock.selectNodes("Row").size();
						if (iBlock.selectSingleNode("Title") != null) {
							blockRows++;
						}
						if (iBlock.selectSingleNode("Header") != null) {
							blockRows++;
						}
						rows = Math.max(rows, blockRows);
						maxFirstRow = Math.max(maxFirstRow, getRow(iBlock.attributeValue("firstRow")));
					}
				}
				if (rows > 0) {
					row = Math.max(row, maxFirstRow) + rows + blockPadding;
				}
			}
		}
		// A firstRow on this block can move it further down, but never above the blocks above it.
		return Math.max(row, getRow(block.attributeValue("firstRow")));
	}

	/**
	 * An explicit firstColumn wins. Otherwise, in each grid row the offset is summed over the
	 * blocks before this block's index. Each such block adds its first-Row cell count plus
	 * padding, and blocks with no cells add nothing. The largest sum over all grid rows is used,
	 * so columns clear wider blocks in other grid rows too.
	 */
	private short getBlockFirstColumn(Element block, List blockGrid, int blockPadding) {
		String firstColumn = block.attributeValue("firstColumn");
		if(!StringUtils.isBlank(firstColumn)){
    		return getColumn(firstColumn);
		}
		int blockGridCol = NumberUtils.toInt(block.attributeValue("column", ""));
		int column = 0;
		for (int gr = 0; gr < blockGrid.size(); gr++) {
			List gridRow = (List) blockGrid.get(gr);
			if (gridRow != null) {
				int index = gridRow.indexOf(block);
				if (index == -1) {
					// In grid rows that do not contain the block, its grid column is used as a
					// count of preceding blocks, capped at that row's size. For example, column 1
					// after a 5-cell block with padding 1 gives 6.
					index = Math.min(blockGridCol, gridRow.size());
				}
				int iColumn = 0;
				for (int i = 0; i < index; i++) {
					Element iBlock = (Element) gridRow.get(i);
					int blockColumns = iBlock != null ? iBlock.selectNodes("Row[1]/Cell").size() : 0;
					if (blockColumns > 0) {
						iColumn += blockColumns + blockPadding;
					}
				}
				column = Math.max(column, iColumn);
			}
		}
		return (short) column;
	}

	/**
	 * Converts a one-based row attribute to a zero-based index, clamped at 0. "5" gives 4, and
	 * blank or non-numeric text gives 0.
	 */
	private int getRow(String value) {
		if (!StringUtils.isBlank(value)) {
			return Math.max(NumberUtils.toInt(value) - 1, 0);
		}
		return 0;
	}

	/**
	 * Numbers are one-based and clamped at 0. Any other text is treated as a column letter and
	 * converted by WorkbookHelper. A non-integer number such as "1.5" passes isNumber but parses
	 * to 0 here.
	 */
	private short getColumn(String value) {
		if (!StringUtils.isBlank(value)) {
			if (NumberUtils.isNumber(value)) {
				return (short) Math.max(NumberUtils.toInt(value) - 1, 0);
			}
			return (short) WorkbookHelper.convertColStringToNum(value);
		}
		return 0;
	}

	/**
	 * Writes each header cell's trimmed text into consecutive columns of one row, starting at
	 * columnIndex, then styles each cell from its own element.
	 */
	private void setHeader(Sheet sheet, List headers, int rowIndex, int columnIndex, WorkbookHelper wbHelper) {
		Row row = WorkbookHelper.getRow(sheet, rowIndex);
		for (int i = 0; i < headers.size(); i++) {
			Element element = (Element) headers.get(i);
			Cell cell = WorkbookHelper.getCell(row, i + columnIndex);
			cell.setCellValue(wbHelper.createRichTextString(element.getStringValue().trim()));
			setCellStyle(cell, element, wbHelper);
		}
	}

	/**
	 * Reads the value, then sets it by type. date, time and timestamp use the java.sql valueOf
	 * formats (yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss). If a step throws, for example on a date
	 * in another format, the catch block writes the text as a string cell instead.
	 */
	private Cell writeCell(Element cellElement, Row row, int rowIndex, int columnIndex, Drawing drawing, WorkbookHelper wbHelper) {
		String stringValue = null;
		Cell cell = null;
		try {
			cell = WorkbookHelper.getCell(row, columnIndex);
			String contentType = cellElement.attributeValue("contentType", "").toLowerCase();
			if (ArrayUtils.contains(XML_CONTENT_TYPES, contentType)) {
				stringValue = getBodyAsString(cellElement);
			} else {
				stringValue = cellElement.getStringValue().trim();
			}

			String type = getCellType(cellElement, wbHelper);
			if ("date".equalsIgnoreCase(type)) {
				cell.setCellValue(Date.valueOf(stringValue));
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			} else if ("time".equalsIgnoreCase(type)) {
				cell.setCellValue(Time.valueOf(stringValue));
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			} else if ("timestamp".equalsIgnoreCase(type)) {
				cell.setCellValue(Timestamp.valueOf(stringValue));
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			} else if ("image".equalsIgnoreCase(type) || "blob".equalsIgnoreCase(type)) {
				// Image cells get no cell value; the picture is anchored at the cell through the
				// shared drawing, scaled by imageScale (default 1), with overlay only when
				// imageOverlay is exactly "true".
				WorkbookImage workbookImage = new WorkbookImage(stringValue, wbHelper.rtx);
				workbookImage.setScale(NumberUtils.toFloat(cellElement.attributeValue("imageScale"), 1));
				boolean imageOverlay = "true".equals(cellElement.attributeValue("imageOverlay"));
				workbookImage.addToCell(columnIndex, rowIndex, imageOverlay, row.getSheet(), drawing);
			} else if ("float".equalsIgnoreCase(type)) {
				cell.setCellValue(NumberUtils.toDouble(stringValue));
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			} else if ("integer".equalsIgnoreCase(type)) {
				// Non-numeric text does not throw here; it is stored as 0.
				cell.setCellValue(NumberUtils.toInt(stringValue));
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			} else if ("decimal".equalsIgnoreCase(type) || "number".equalsIgnoreCase(type)) {
				cell.setCellValue(NumberUtils.toDouble(stringValue));
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			} else if ("boolean".equalsIgnoreCase(type)) {
				cell.setCellValue(LocalizationHelper.toBoolean(stringValue));
				cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
			} else if ("formula".equalsIgnoreCase(type)) {
				// A leading "=" is removed, because POI takes the formula text without it.
				cell.setCellFormula(StringUtils.removeStart(stringValue, "="));
				cell.setCellType(Cell.CELL_TYPE_FORMULA);
			} else {
			    int lineWidth = -1;
				if (!cellElement.attributeValue("lineWidth", "").equals("")) {
				    lineWidth = NumberUtils.toInt(cellElement.valueOf("@lineWidth"),-1);
				}
				// With a lineWidth, text is wrapped with newlines and long words are split. For
				// example, width 10 turns "alpha beta gamma" into "alpha beta" and "gamma".
				stringValue = lineWidth == -1 ? stringValue : WordUtils.wrap(stringValue, lineWidth, "\n", true);
				cell.setCellValue(wbHelper.createRichTextString(stringValue));
				cell.setCellType(Cell.CELL_TYPE_STRING);
			}
			int colspan = NumberUtils.toInt(cellElement.attributeValue("colspan"), -1);
			if (colspan > 1) {
			    // colspan 3 at column 2 merges columns 2 to 4 on this row.
			    cell.getSheet().addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, columnIndex, columnIndex + colspan - 1));
			}
		} catch (Exception e) {
			// The cell is null only when getCell itself failed; the method then returns null and
			// setCellStyle does nothing.
			if (cell != null) {
			    int lineWidth = -1;
				if (!cellElement.attributeValue("lineWidth", "").equals("")) {
				    lineWidth = NumberUtils.toInt(cellElement.valueOf("@lineWidth"),-1);
				}
				stringValue = lineWidth == -1 ? stringValue : WordUtils.wrap(stringValue, lineWidth, "\n", true);
				cell.setCellValue(wbHelper.createRichTextString(stringValue));
				cell.setCellType(Cell.CELL_TYPE_STRING);
			}
		}
		return cell;
	}

	/**
	 * Concatenates the serialized XML of each child node, so nested tags are kept while the cell
	 * element's own tag is left out.
	 */
	private String getBodyAsString(Element cellElement) {
		StringBuffer buf = new StringBuffer();
		for (Iterator i = cellElement.nodeIterator(); i.hasNext();) {
			Node node = (Node) i.next();
			buf.append(node.asXML());
		}
		return buf.toString();
	}

	private void setCellStyle(Cell cell, Element cellElement, WorkbookHelper wbHelper) {
		if (cell != null) {
			try {
				// The dataFormat key is always set, possibly to null, before the style is looked
				// up.
				Map styleProps = getStyle(cellElement);
				styleProps.put("dataFormat", getCellFormat(cellElement, wbHelper));
				// The helper's getStyle is tried first so that equal property sets can share one
				// style. Only on a miss is a style created and configured.
				CellStyle cellStyle = wbHelper.getStyle(styleProps);
				if (cellStyle == null) {
					cellStyle = wbHelper.createNewStyle(styleProps);
					wbHelper.configureStyle(cellStyle, styleProps);
				}
				cell.setCellStyle(cellStyle);
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/**
	 * Picks a number format. Boolean cells get none, and an explicit dataFormat wins. Otherwise
	 * the type comes from the attribute or, for an id, the domain model's subtype or type name,
	 * and the format is read from the page attribute named type plus "Pattern", for example
	 * "datePattern".
	 */
	private String getCellFormat(Element cellElement, WorkbookHelper wbHelper) throws Exception {
		String type = cellElement.attributeValue("type", "");
		if ("boolean".equals(type)) {
			return null;
		}
		String dataFormat = cellElement.attributeValue("dataFormat", "");
		if (!StringUtils.isBlank(dataFormat)) {
			return dataFormat;
		}
		DomainModel domainModel = wbHelper.ms.getDomainModel();
		String attributeId = cellElement.attributeValue("id", "");
		if (StringUtils.isBlank(type) && !StringUtils.isBlank(attributeId)) {
			type = domainModel.getAttributeModel(attributeId).getSubType();
			if (StringUtils.isBlank(type)) {
				type = domainModel.getAttributeModel(attributeId).getType().typeName;
			}
		}
		// The check is repeated because the type may have come from the domain model.
		if (!"boolean".equals(type) && !StringUtils.isBlank(type)) {
			return (String) pageContext.getAttribute(type + "Pattern");
		}
		return null;
	}

	/**
	 * Returns the explicit type, or for an id the domain model type name, which is never the
	 * subtype. Otherwise it returns an empty string, which makes writeCell take the string branch.
	 */
	private String getCellType(Element cellElement, WorkbookHelper wbHelper) {
		String type = cellElement.attributeValue("type", "");
		String attributeId = cellElement.attributeValue("id", "");

		if (StringUtils.isBlank(type) && !StringUtils.isBlank(attributeId)) {
			type = wbHelper.ms.getDomainModel().getAttributeModel(attributeId).getType().typeName;
		}
		return type;
	}

	/**
	 * Parses "key: value" pairs separated by ";" from this element, then fills gaps from ancestors
	 * up to the root through recursion. The nearest value wins. For example, a Block style
	 * "a:1;b:2" and a Cell style "b:3" give a=1, b=3. A pair without ":" keeps its key with an
	 * empty value.
	 */
	private Map getStyle(Element element) {
		String styleValue = element.attributeValue("style");
		Map style = new HashMap();
		if (styleValue != null) {
			String[] props = StringUtils.split(styleValue, ";");
			for (int i = 0; i < props.length; i++) {
				String prop = StringUtils.substringBefore(props[i], ":").trim();
				String propValue = StringUtils.substringAfter(props[i], ":").trim();
				style.put(prop, propValue);
			}
		}
		Element parent = element.getParent();
		if (parent != null) {
			Map parentProps = getStyle(parent);
			for (Iterator iterator = parentProps.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (!style.containsKey(entry.getKey())) {
					style.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// A lineWidth parsing to 0 or more, or wrapText="true", turns on wrapping. This key is
		// then inherited by descendants that do not set it.
		if (!element.attributeValue("lineWidth", "").equals("") && NumberUtils.toInt(element.valueOf("@lineWidth"),-1) > -1) {
			style.put("wrapText", "true");
		} else if ("true".equals(element.attributeValue("wrapText"))) {
		    style.put("wrapText", "true");
		}
		return style;
	}
}
