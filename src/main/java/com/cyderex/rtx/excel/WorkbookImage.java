package com.cyderex.rtx.excel;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.Blobs;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;

/**
 * An image of the Excel export: a BLOB of the module (a file of its upload directory), placed at a
 * cell of a sheet. PNG and JPEG images are embedded as they are, other images as PNG.
 */
public class WorkbookImage {

    /**
     * The highest row Excel allows, in points.
     */
    private static final float MAX_ROW_HEIGHT_POINTS = 409;

    /**
     * 255 characters, the widest column Excel allows, in units of 1/256 of a character.
     */
    private static final int MAX_COLUMN_WIDTH = 255 * 256;

    private final byte[] data;
    private final int pictureType;
    private float scale = 1;

    /**
     * Reads an image.
     * @param ref the BLOB reference: the path of a file in the upload directory
     * @param rtx the runtime manager of the module
     * @throws RTXException if the reference names no file of the upload directory or no image
     * @throws IOException if the file cannot be read
     */
    public WorkbookImage(String ref, RTXManager rtx) throws RTXException, IOException {
        Blob blob = Blobs.of(ref, rtx);
        if (blob == null) {
            throw new RTXException("No image at '" + ref + "'");
        }
        InputStream in = blob.getInputStream();
        byte[] bytes;
        try {
            bytes = IOUtils.toByteArray(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        // The PNG signature needs at least 4 bytes; the JPEG check below needs at least 3. These
        // formats are embedded without re-encoding.
        if (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            pictureType = Workbook.PICTURE_TYPE_PNG;
        } else if (bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) {
            pictureType = Workbook.PICTURE_TYPE_JPEG;
        } else {
            // ImageIO.read returns null when no installed reader knows the data. Other readable
            // formats, such as GIF or BMP, are re-encoded as PNG.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                throw new RTXException("'" + ref + "' is not an image");
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            bytes = png.toByteArray();
            pictureType = Workbook.PICTURE_TYPE_PNG;
        }
        this.data = bytes;
    }

    /**
     * Sets the scale of the image against its own size.
     * @param scale the scale, 1 for the image's size; a value not above 0 stands for 1
     */
    public void setScale(float scale) {
        // Zero, negative values and NaN all fail the test and give 1.
        this.scale = scale > 0 ? scale : 1;
    }

    /**
     * Places the image at the top left corner of a cell. Without overlay the cell's row and column
     * grow to hold the scaled image, which then moves and sizes with the cell; with overlay the
     * image lies over the cells around it, which keep their sizes.
     * @param column the 0-based column index
     * @param row the 0-based row index
     * @param overlay true to lay the image over the cells
     * @param sheet the sheet
     * @param drawing the drawing patriarch of the sheet
     */
    public void addToCell(int column, int row, boolean overlay, Sheet sheet, Drawing<?> drawing) {
        Workbook wb = sheet.getWorkbook();
        // Only the top left corner is set. resize computes the far corner.
        ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
        anchor.setCol1(column);
        anchor.setRow1(row);
        ClientAnchor.AnchorType anchorType = overlay ? ClientAnchor.AnchorType.MOVE_DONT_RESIZE
                : ClientAnchor.AnchorType.MOVE_AND_RESIZE;
        anchor.setAnchorType(anchorType);
        Picture picture = drawing.createPicture(anchor, wb.addPicture(data, pictureType));
        // The cells must grow before resize, which measures the anchor against the current row
        // heights and column widths.
        if (!overlay) {
            Dimension size = picture.getImageDimension();
            Row sheetRow = WorkbookHelper.getRow(sheet, row);
            // Pixels to points at 72/96. For example, 96 px at scale 1 gives 72 pt.
            float height = (float) (size.getHeight() * scale * Units.POINT_DPI / Units.PIXEL_DPI);
            // Never shrinks the row, and stops at 409 points.
            sheetRow.setHeightInPoints(Math.max(sheetRow.getHeightInPoints(), Math.min(height, MAX_ROW_HEIGHT_POINTS)));
            // For example, 70 px gives ceil(70 × 256 / 7.0017) = 2560, that is, 10 characters.
            int width = (int) Math.ceil(size.getWidth() * scale * 256 / 7.0017f); // default character width in pixels
            width = Math.min(width, MAX_COLUMN_WIDTH);
            // Never narrows the column.
            sheet.setColumnWidth(column, Math.max(sheet.getColumnWidth(column), width));
        }
        picture.resize(); // the image's own size: resize(scale) scales the current anchor
        if (scale != 1) {
            picture.resize(scale);
        }
        picture.getClientAnchor().setAnchorType(anchorType); // HSSF resize resets the type
    }
}
