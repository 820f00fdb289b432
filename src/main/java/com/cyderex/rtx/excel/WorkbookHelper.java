package com.cyderex.rtx.excel;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.model.ModelService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Writes the sheets, cells and styles of a workbook of the Excel export. A cell style is described
 * by a map of CSS-like properties: font-family, font-size (points), font-weight (bold), font-style
 * (italic), text-decoration (underline, line-through), color, background-color, text-align,
 * vertical-align, border and border-top/-right/-bottom/-left (thin, medium, thick, dashed, dotted,
 * double, hair, none), border-color, wrapText (true) and dataFormat (an Excel format). Colours are
 * Excel colour names (RED, LIGHT_BLUE, ...) or #RRGGBB. Equal maps share one style of the workbook.
 */
public class WorkbookHelper {

    /**
     * The order is the font key's layout: getFont reads entries 0 to 5 by position.
     */
    private static final String[] FONT_PROPERTIES = {
        "font-family", "font-size", "font-weight", "font-style", "text-decoration", "color" };

    /**
     * setBorder maps any side that is not top, right or bottom to left, so only these four names
     * may be passed to it.
     */
    private static final String[] BORDERS = { "top", "right", "bottom", "left" };

    /** The runtime manager of the module. */
    public final RTXManager rtx;

    /** The model service of the module. */
    public final ModelService ms;

    private final Workbook wb;
    /**
     * Keys are property maps compared by content, so maps with equal entries share one style.
     */
    private final Map<Map<?, ?>, CellStyle> styles = new HashMap<Map<?, ?>, CellStyle>();
    /**
     * Keyed by the six font values, so styles that differ only outside the font share one font
     * object.
     */
    private final Map<List<String>, Font> fonts = new HashMap<List<String>, Font>();

    /**
     * Constructor.
     * @param wb the workbook to write
     * @param rtx the runtime manager of the module
     * @throws RTXException if the model service is not available
     */
    public WorkbookHelper(Workbook wb, RTXManager rtx) throws RTXException {
        this.wb = wb;
        this.rtx = rtx;
        // The model service is fetched once, at construction.
        this.ms = rtx.getModelService();
    }

    /**
     * Adds a sheet, made safe for Excel and unique in the workbook.
     * @param name the sheet name, or null for a default name
     * @return the new sheet
     */
    public Sheet createSheet(String name) {
        // A blank name lets the workbook choose its default sheet name.
        if (StringUtils.isBlank(name)) {
            return wb.createSheet();
        }
        // Replaces the characters Excel forbids in sheet names and cuts the name to 31 characters.
        String safeName = WorkbookUtil.createSafeSheetName(name);
        String uniqueName = safeName;
        for (int i = 2; wb.getSheet(uniqueName) != null; i++) {
            String suffix = " (" + i + ")";
            // Keeps the name within 31 characters with its suffix. For example, a 31-character
            // duplicate becomes its first 27 characters plus " (2)".
            uniqueName = StringUtils.left(safeName, 31 - suffix.length()) + suffix;
        }
        return wb.createSheet(uniqueName);
    }

    /**
     * Returns a row of a sheet, creating it when missing.
     * @param sheet the sheet
     * @param index the 0-based row index
     * @return the row
     */
    public static Row getRow(Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }

    /**
     * Returns a cell of a row, creating it when missing.
     * @param row the row
     * @param index the 0-based column index
     * @return the cell
     */
    public static Cell getCell(Row row, int index) {
        Cell cell = row.getCell(index);
        return cell != null ? cell : row.createCell(index);
    }

    /**
     * Converts a column name (A, B, ..., AA) to its 0-based index.
     * @param column the column name
     * @return the index
     */
    public static int convertColStringToNum(String column) {
        // "A" gives 0 and "AA" gives 26. The name is trimmed first.
        return CellReference.convertColStringToIndex(column.trim());
    }

    /**
     * Creates a text value of the workbook's format, cut to the longest text a cell holds.
     * @param text the text
     * @return the rich text string
     */
    public RichTextString createRichTextString(String text) {
        // Cut to 32,767 characters, the Excel 97 text limit, for both formats.
        return wb.getCreationHelper().createRichTextString(
                StringUtils.left(text, SpreadsheetVersion.EXCEL97.getMaxTextLength()));
    }

    /**
     * Returns the index of a colour in the standard palette.
     * @param color an Excel colour name (RED, LIGHT_BLUE, ...), or #RRGGBB for the nearest palette colour
     * @return the colour index, AUTOMATIC for a blank colour
     * @throws IllegalArgumentException for an unknown colour name
     */
    public short getXLSColor(String color) {
        if (StringUtils.isBlank(color)) {
            // AUTOMATIC means the default colour, as with no colour set.
            return IndexedColors.AUTOMATIC.getIndex();
        }
        Color rgb = toRGB(color);
        if (rgb == null) {
            // Lets "light-blue" stand for LIGHT_BLUE. An unknown name throws
            // IllegalArgumentException.
            return IndexedColors.valueOf(color.trim().toUpperCase().replace('-', '_')).getIndex();
        }
        short nearest = IndexedColors.AUTOMATIC.getIndex();
        int nearestDistance = Integer.MAX_VALUE;
        for (HSSFColor paletteColor : HSSFColor.getIndexHash().values()) {
            short[] t = paletteColor.getTriplet();
            // Squared RGB distance. #FF0000 against the triplet (255, 0, 0) gives 0.
            int distance = square(t[0] - rgb.getRed()) + square(t[1] - rgb.getGreen()) + square(t[2] - rgb.getBlue());
            // Indexes at or above AUTOMATIC are not palette colours and are skipped. Ties keep the
            // first colour found.
            if (paletteColor.getIndex() < IndexedColors.AUTOMATIC.getIndex() && distance < nearestDistance) {
                nearest = paletteColor.getIndex();
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Returns the style created for equal style properties.
     * @param props the style properties
     * @return the style, or null when none was created yet
     */
    public CellStyle getStyle(Map<?, ?> props) {
        return styles.get(props);
    }

    /**
     * Creates a blank style of the workbook and keeps it for the style properties.
     * @param props the style properties
     * @return the new style
     */
    public CellStyle createNewStyle(Map<?, ?> props) {
        CellStyle style = wb.createCellStyle();
        // The key is a copy, so later changes to the caller's map do not move the style.
        styles.put(new HashMap<Object, Object>(props), style);
        return style;
    }

    /**
     * Applies style properties to a style.
     * @param style the style
     * @param props the style properties
     * @throws IllegalArgumentException for an unknown colour, alignment or border
     */
    public void configureStyle(CellStyle style, Map<?, ?> props) {
        String format = value(props, "dataFormat");
        if (format != null) {
            style.setDataFormat(wb.createDataFormat().getFormat(format));
        }
        // Always set: wrapping is off unless the value is exactly "true".
        style.setWrapText("true".equals(value(props, "wrapText")));
        String align = value(props, "text-align");
        if (align != null) {
            // "center" maps to CENTER and "center-selection" to CENTER_SELECTION. Unknown values
            // throw IllegalArgumentException.
            style.setAlignment(HorizontalAlignment.valueOf(align.toUpperCase().replace('-', '_')));
        }
        String valign = value(props, "vertical-align");
        if (valign != null) {
            // The CSS "middle" maps to CENTER. The other values must name a VerticalAlignment
            // constant.
            style.setVerticalAlignment("middle".equalsIgnoreCase(valign) ? VerticalAlignment.CENTER
                    : VerticalAlignment.valueOf(valign.toUpperCase()));
        }
        // background-color wins over background.
        String background = StringUtils.defaultString(value(props, "background-color"), value(props, "background"));
        if (background != null) {
            XSSFColor xssfColor = toXSSFColor(background);
            // Non-null only for #RRGGBB in an XLSX workbook, whose styles the cast below expects.
            // XLS falls back to the nearest palette colour.
            if (xssfColor != null) {
                ((XSSFCellStyle) style).setFillForegroundColor(xssfColor);
            } else {
                style.setFillForegroundColor(getXLSColor(background));
            }
            // Without a solid pattern the fill colour is not shown.
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        String borderColor = value(props, "border-color");
        for (String side : BORDERS) {
            // A side's own value wins over border. border-color applies to all sides and defaults
            // to black.
            String border = StringUtils.defaultString(value(props, "border-" + side), value(props, "border"));
            if (border != null) {
                // Values such as "thin" or "dashed" map to BorderStyle constants. Unknown values
                // throw IllegalArgumentException.
                setBorder(style, side, BorderStyle.valueOf(border.toUpperCase()),
                        borderColor != null ? getXLSColor(borderColor) : IndexedColors.BLACK.getIndex());
            }
        }
        Font font = getFont(props);
        if (font != null) {
            style.setFont(font);
        }
    }

    private void setBorder(CellStyle style, String side, BorderStyle border, short color) {
        if ("top".equals(side)) {
            style.setBorderTop(border);
            style.setTopBorderColor(color);
        } else if ("right".equals(side)) {
            style.setBorderRight(border);
            style.setRightBorderColor(color);
        } else if ("bottom".equals(side)) {
            style.setBorderBottom(border);
            style.setBottomBorderColor(color);
        } else {
            style.setBorderLeft(border);
            style.setLeftBorderColor(color);
        }
    }

    private Font getFont(Map<?, ?> props) {
        List<String> key = new ArrayList<String>();
        for (String name : FONT_PROPERTIES) {
            key.add(value(props, name));
        }
        // StringUtils.join writes nulls as empty text, so this holds only when all six font values
        // are absent. The style then keeps its default font.
        if (StringUtils.join(key, "").isEmpty()) {
            return null;
        }
        Font font = fonts.get(key);
        if (font == null) {
            font = wb.createFont();
            if (key.get(0) != null) {
                font.setFontName(key.get(0));
            }
            if (key.get(1) != null) {
                // The height is set in twentieths of a point: "12pt" gives 240. A value that
                // cannot be parsed falls back to 11 points, which gives 220.
                float points = NumberUtils.toFloat(StringUtils.removeEnd(key.get(1), "pt").trim(), 11);
                font.setFontHeight((short) (points * 20));
            }
            String weight = key.get(2);
            // Bold for "bold" or a numeric weight of 600 or more, such as "700". Other words parse
            // as 0.
            font.setBold("bold".equalsIgnoreCase(weight) || NumberUtils.toInt(weight) >= 600);
            font.setItalic("italic".equalsIgnoreCase(key.get(3)));
            String decoration = StringUtils.defaultString(key.get(4));
            // text-decoration may hold both "underline" and "line-through".
            font.setUnderline(decoration.contains("underline") ? Font.U_SINGLE : Font.U_NONE);
            font.setStrikeout(decoration.contains("line-through"));
            String color = key.get(5);
            if (color != null) {
                XSSFColor xssfColor = toXSSFColor(color);
                if (xssfColor != null) {
                    ((XSSFFont) font).setColor(xssfColor);
                } else {
                    font.setColor(getXLSColor(color));
                }
            }
            fonts.put(key, font);
        }
        return font;
    }

    private XSSFColor toXSSFColor(String color) {
        Color rgb = toRGB(color);
        return rgb != null && wb.getSpreadsheetVersion() == SpreadsheetVersion.EXCEL2007 ? new XSSFColor(rgb) : null;
    }

    private static Color toRGB(String color) {
        // Only #-prefixed values are RGB. A malformed one throws NumberFormatException.
        return color.trim().startsWith("#") ? Color.decode(color.trim()) : null;
    }

    private static String value(Map<?, ?> props, String name) {
        Object value = props.get(name);
        // Blank values count as absent.
        return value == null ? null : StringUtils.trimToNull(value.toString());
    }

    private static int square(int value) {
        return value * value;
    }
}
