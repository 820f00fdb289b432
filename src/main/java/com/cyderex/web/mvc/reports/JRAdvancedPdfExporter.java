package com.cyderex.web.mvc.reports;

import com.lowagie.text.DocumentException;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.web.mvc.WebConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.jsp.PageContext;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.Renderable;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.type.RenderableTypeEnum;

import org.apache.commons.io.FileUtils;

/**
 * A PDF exporter that lets a report carry PDF documents: an image element whose data is a PDF
 * (for instance the path of a PDF BLOB written by ReportTag.writeBLOBFilePath) is not drawn; its
 * PDF is copied to a file of the user's volatile resources, to be appended after the report.
 */
public class JRAdvancedPdfExporter extends JRPdfExporter {

    /**
     * The header every PDF file starts with.
     */
    private static final byte[] PDF_MAGIC = { '%', 'P', 'D', 'F', '-' };

    private final PageContext pageContext;
    private final List<File> filesToEmbed = new ArrayList<File>();
    /**
     * Ids of the renderables already kept, so an image met several times appends its PDF once.
     */
    private final Set<String> embeddedIds = new HashSet<String>();

    /**
     * Constructor.
     * @param pageContext the page context of the report tag
     */
    public JRAdvancedPdfExporter(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    /**
     * Returns the PDF files met while exporting, in report order, each once.
     * @return the files to append after the report
     */
    public List<File> getFilesToEmbed() {
        return filesToEmbed;
    }

    /**
     * Exports an image, or keeps its PDF for appending when its data is a PDF document.
     * @param printImage the image element
     * @throws DocumentException if the image cannot be drawn
     * @throws IOException if the image or the PDF file cannot be written
     * @throws JRException if the image cannot be read
     */
    @Override
    public void exportImage(JRPrintImage printImage) throws DocumentException, IOException, JRException {
        Renderable renderable = printImage.getRenderable();
        // Only raster image renderables are checked; others are drawn as usual.
        byte[] pdf = renderable != null && renderable.getTypeValue() == RenderableTypeEnum.IMAGE
                ? getPdfData(renderable) : null;
        if (pdf == null) {
            super.exportImage(printImage);
        } else if (embeddedIds.add(renderable.getId())) {
            File file = File.createTempFile("wr-report-embed", ".pdf");
            // Registered before it is written, so a failed write still leaves the file in the
            // user's volatile resources.
            VolatileResources.register(WebConstants.NAVIGATION_CONTEXT_KEY.get(pageContext.getRequest()), file);
            FileUtils.writeByteArrayToFile(file, pdf);
            filesToEmbed.add(file);
        }
    }

    private byte[] getPdfData(Renderable renderable) {
        byte[] data;
        try {
            data = renderable.getImageData(jasperReportsContext);
        } catch (JRException e) {
            return null; // the image exporter reports it by the element's onErrorType
        }
        // Data shorter than the header cannot be a PDF.
        if (data == null || data.length < PDF_MAGIC.length) {
            return null;
        }
        for (int i = 0; i < PDF_MAGIC.length; i++) {
            if (data[i] != PDF_MAGIC[i]) {
                return null;
            }
        }
        return data;
    }
}
