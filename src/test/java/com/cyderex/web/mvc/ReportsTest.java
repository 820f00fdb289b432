/*
 * Downloads reports generated by the example module and checks their contents with iText for PDF
 * and POI for Excel. Client keeps a Browser and takes the session id from each Set-Cookie.
 * download opens its own connection, so it needs that id to send the same JSESSIONID. follow and
 * redirect record the Location of the redirect that a page's tag answers with. The tests cover
 * PDF, RTF and XLS reports, a merged PDF, Excel files with cell placement and merged regions, an
 * uploaded file served under a checked hex prefix and appended to a report, and the deletion of
 * generated files when the session is invalidated.
 */
package com.cyderex.web.mvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Report, MergeReports, ExcelWrite and BLOB tags of the example module's pages,
 * downloaded as a browser would through the report and resource servlets.
 */
public class ReportsTest {

    private static ModuleServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ModuleServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** A browser with its session cookie, which also downloads binary answers. */
    private static final class Client {
        final Browser browser = new Browser(server);
        /**
         * The last JSESSIONID the server set; null until an answer carries one.
         */
        String sessionId;
        /**
         * The path and query of the last redirect, set by redirect.
         */
        String location;

        /** Follows a link of a page (its id) and returns the redirect of the page's tag. */
        String follow(String page, String linkId) throws Exception {
            // Takes the anchor with this id whose href starts with the base URL, decodes &amp; and
            // requests the rest; any ;jsessionid part is left in the path.
            Matcher link = Pattern.compile("id=\"" + linkId + "\" href=\"" + Pattern.quote(server.getUrl()) + "([^\"]+)\"").matcher(page);
            assertTrue(page, link.find());
            return redirect(link.group(1).replace("&amp;", "&"));
        }

        /** Gets a page and returns its body, keeping the session id. */
        String get(String path) throws Exception {
            String body = browser.get(path);
            // The body serves as the assertion message, so a wrong status shows the page.
            assertEquals(body, 200, browser.status);
            readSessionId();
            return body;
        }

        /** Gets a page whose tag redirects to a download, and returns the download's path. */
        String redirect(String path) throws Exception {
            String body = browser.get(path);
            assertEquals(body, 302, browser.status);
            readSessionId();
            // The absolute Location is cut down to its path and query, because download prefixes
            // the base URL again.
            location = new URL(browser.headers.get("Location").get(0)).getFile();
            return location;
        }

        /** Downloads a path in the session. */
        byte[] download(String path) throws Exception {
            // A raw connection is opened to read binary bodies, so the session has to be sent by
            // hand as a cookie built from sessionId.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
            connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
            assertEquals(path, 200, connection.getResponseCode());
            return IOUtils.toByteArray(connection.getInputStream());
        }

        private void readSessionId() {
            // getOrDefault covers answers without Set-Cookie. The id is the text between
            // "JSESSIONID=" (11 characters) and the first semicolon, so the cookie is expected to
            // carry one.
            for (String cookie : browser.headers.getOrDefault("Set-Cookie", Collections.<String>emptyList())) {
                if (cookie.startsWith("JSESSIONID=")) {
                    sessionId = cookie.substring(11, cookie.indexOf(';'));
                }
            }
        }
    }

    private static List<String> pdfPages(byte[] pdf) throws Exception {
        // The first five bytes must be the PDF header; ISO-8859-1 maps each byte to exactly one
        // char.
        assertEquals("%PDF-", new String(pdf, 0, 5, "ISO-8859-1"));
        PdfReader reader = new PdfReader(pdf);
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        List<String> pages = new ArrayList<String>();
        // iText numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            pages.add(extractor.getTextFromPage(i));
        }
        return pages;
    }

    /** A one-page PDF document in plain ASCII, with a line of text. */
    private static String onePagePdf(String text) {
        // The content stream begins text, sets font F1 at 24 points, moves to 72,720, shows the
        // text and ends text. The text sits inside a PDF literal string, so parentheses or
        // backslashes in it would need escaping.
        String content = "BT /F1 24 Tf 72 720 Td (" + text + ") Tj ET";
        // Objects 1 to 5 are the catalog, the page tree, the page, its content stream and a
        // Helvetica font; references such as "2 0 R" depend on this order.
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The cross-reference table has 6 entries: entry 0 is the free list head the format
        // requires, then one entry per object.
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each entry records the offset where its object starts, padded to 10 digits; offsets
            // equal character counts only because all the text is ASCII. The first object follows
            // "%PDF-1.4\n", so its entry is 0000000009.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must point at the xref keyword, which begins right after the last object.
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    @Test
    public void theReportPageDownloadsItsBodyAsPdfRtfAndXlsAndNoRowsUseTheNoResultTemplate() throws Exception {
        Client client = new Client();
        String reports = client.get("/reports.do");

        client.follow(reports, "productsPdf");
        // The PDF link redirects to /wr-report/<number>/Products.pdf.
        assertTrue(client.location, client.location.matches("/wr-report/\\d+/Products\\.pdf"));
        List<String> pdf = pdfPages(client.download(client.location));
        assertEquals(1, pdf.size());
        for (String text : new String[] {"Products", "Apple", "1.20", "Banana", "0.50", "Cherry", "3.00"}) {
            assertTrue(pdf.get(0), pdf.get(0).contains(text));
        }

        client.follow(reports, "productsRtf");
        assertTrue(client.location, client.location.endsWith("/Products.rtf"));
        String rtf = new String(client.download(client.location), "ISO-8859-1");
        assertTrue(rtf, rtf.startsWith("{\\rtf") && rtf.contains("Banana") && rtf.contains("0.50"));

        client.follow(reports, "productsXls");
        assertTrue(client.location, client.location.endsWith("/Products.xls"));
        List<String> cells = new ArrayList<String>();
        DataFormatter formatter = new DataFormatter();
        // Cells are read row by row through DataFormatter, and empty strings are skipped so that
        // blank cells do not shift the expected list.
        for (Row row : new HSSFWorkbook(new ByteArrayInputStream(client.download(client.location))).getSheetAt(0)) {
            for (Cell cell : row) {
                if (!formatter.formatCellValue(cell).isEmpty()) {
                    cells.add(formatter.formatCellValue(cell));
                }
            }
        }
        assertEquals(Arrays.asList("Products", "Name", "Value", "Apple", "1.20", "Banana", "0.50", "Cherry", "3.00"), cells);

        // The noProducts link gives a report with no rows, which must render the no-result text
        // instead of data.
        client.follow(reports, "noProducts");
        pdf = pdfPages(client.download(client.location));
        assertTrue(pdf.get(0), pdf.get(0).contains("No rows match the request."));
        assertFalse(pdf.get(0), pdf.get(0).contains("Apple"));
    }

    @Test
    public void theMergePageDownloadsOnePdfWithThePagesOfBothReports() throws Exception {
        Client client = new Client();
        client.follow(client.get("/reports.do"), "merge");
        assertTrue(client.location, client.location.matches("/wr-report/\\d+/Report\\.pdf"));
        List<String> pages = pdfPages(client.download(client.location));
        assertEquals(2, pages.size());
        assertTrue(pages.get(0), pages.get(0).contains("Products") && pages.get(0).contains("Cherry"));
        assertTrue(pages.get(1), pages.get(1).contains("Categories") && pages.get(1).contains("Vegetables"));
    }

    @Test
    public void theExcelPageDownloadsXlsAndXlsxFilesWithTheBodysValuesAndBlocksInTheirGridPlaces() throws Exception {
        Client client = new Client();
        String reports = client.get("/reports.do");
        for (String format : new String[] {"xls", "xlsx"}) {
            // Builds the link id from the format: "xls" gives "excelXls" and "xlsx" gives
            // "excelXlsx".
            String link = "excel" + Character.toUpperCase(format.charAt(0)) + format.substring(1);
            // Excel files come from the resource servlet under a fixed name, not under a numbered
            // report path.
            assertEquals("/wr-resource/Products." + format, client.follow(reports, link));
            Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(client.download(client.location)));
            // WorkbookFactory picks its reader from the content, so an HSSFWorkbook means a binary
            // xls and anything else counts as xlsx.
            assertEquals(format, workbook instanceof HSSFWorkbook ? "xls" : "xlsx");
            Sheet sheet = workbook.getSheet("Products");
            // Row and cell indexes start at 0, so row 4, cell 1 is B5.
            assertEquals("Products", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Price", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("Cherry", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals(3.0, sheet.getRow(4).getCell(1).getNumericCellValue(), 0);
            assertEquals(true, sheet.getRow(2).getCell(2).getBooleanCellValue());
            assertEquals(false, sheet.getRow(3).getCell(2).getBooleanCellValue());
            sheet = workbook.getSheet("Shelves");
            assertEquals("Boxes by shelf", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Fruit", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(5, sheet.getRow(4).getCell(1).getNumericCellValue(), 0);
            assertEquals("Vegetables", sheet.getRow(2).getCell(3).getStringCellValue());
            assertEquals("Drinks", sheet.getRow(2).getCell(6).getStringCellValue());
            assertEquals(6, sheet.getRow(3).getCell(7).getNumericCellValue(), 0);
            assertEquals("Note", sheet.getRow(6).getCell(0).getStringCellValue());
            assertEquals("Counted on Monday", sheet.getRow(7).getCell(0).getStringCellValue());
            List<String> merged = new ArrayList<String>();
            for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
                merged.add(sheet.getMergedRegion(i).formatAsString());
            }
            // The regions are read from the Shelves sheet, in A1 notation: A1:B1 for its title and
            // A8:B8 for the text on row 8.
            assertEquals(Arrays.asList("A1:B1", "A8:B8"), merged);
        }
    }

    @Test
    public void theBlobUrlReturnsTheUploadedFileWhichTheReportAppends() throws Exception {
        Client client = new Client();
        client.get("/entry.do");
        String document = onePagePdf("Attached delivery note");
        // The photo.file field carries the generated PDF under the name note.pdf, which the blob
        // link later ends with.
        client.browser.postMultipart("/form_entry.do", "entry2result", "result.do", "name", "Ann", "age_locale", "7",
                "photo.file", "@file:note.pdf:" + document, "button:entry2result", "Send");
        String result = client.get(new URL(client.browser.headers.get("Location").get(0)).getFile());

        // Group 1 is the hex segment after /wr-resource/, and group 2 is the /upload/.../note.pdf
        // path after it.
        Matcher blob = Pattern.compile("id=\"photo\" href=\"" + Pattern.quote(server.getUrl()) + "/wr-resource/([0-9a-f]+)(/upload/[^\"]+/note.pdf)\"").matcher(result);
        assertTrue(result, blob.find());
        assertArrayEquals(document.getBytes("US-ASCII"), client.download("/wr-resource/" + blob.group(1) + blob.group(2)));
        // Changes only the first hex digit: a leading 0 becomes 1 and anything else becomes 0, so
        // the value always differs; for example, "3fa" becomes "0fa".
        String tampered = blob.group(1).startsWith("0") ? "1" + blob.group(1).substring(1) : "0" + blob.group(1).substring(1);
        assertNotEquals(document, client.browser.get("/wr-resource/" + tampered + blob.group(2)));
        assertNotEquals(200, client.browser.status);

        // The photoReport link yields two pages: the report first, then the uploaded document
        // appended.
        client.follow(result, "photoReport");
        List<String> pages = pdfPages(client.download(client.location));
        assertEquals(2, pages.size());
        assertTrue(pages.get(0), pages.get(0).contains("Apple"));
        assertTrue(pages.get(1), pages.get(1).contains("Attached delivery note"));
    }

    @Test
    public void theGeneratedFilesAreGoneWhenTheSessionEnds() throws Exception {
        Client client = new Client();
        String reports = client.get("/reports.do");
        String pdf = client.follow(reports, "productsPdf");
        String xls = client.follow(reports, "excelXls");
        HttpSession session = server.getSession(client.sessionId);
        // Generated files are session attributes keyed by their path, without the leading slash
        // for reports and without /wr-resource/ for Excel files; for example,
        // "/wr-report/12/Products.pdf" is looked up as "wr-report/12/Products.pdf".
        File pdfFile = (File) session.getAttribute(pdf.substring(1));
        File xlsFile = (File) session.getAttribute(xls.substring("/wr-resource/".length()));
        assertNotNull(pdfFile);
        assertTrue(pdfFile.isFile() && xlsFile.isFile());

        // Invalidating the session must delete both files, and afterwards the report path must no
        // longer answer 200.
        session.invalidate();
        assertFalse(pdfFile.exists());
        assertFalse(xlsFile.exists());
        client.browser.get(pdf);
        assertNotEquals(200, client.browser.status);
    }
}
