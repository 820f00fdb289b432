/*
 * Turns an XML body into a report file. doAfterBody parses the buffered body as XML and picks
 * either the regular or the "no result" template, using a localized variant when one exists. It
 * fills that template with JasperReports and exports it to a temp file as PDF, RTF or XLS; for PDF
 * it then appends any files the exporter reports to embed. The file is published under a random
 * key in both session and application scope. That key then becomes a page variable, the target of
 * a redirect, or an entry in a request-scoped merge list. The static writeBLOBFilePath runs while
 * the body is evaluated and records temp files in a page attribute, which doAfterBody deletes in
 * its finally block.
 */
package com.cyderex.web.mvc.reports;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobSerializer;
import com.cyderex.data.blob.FileBlob;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.web.mvc.WebConstants;
import com.cyderex.web.mvc.uri.UriBuilder;
import com.cyderex.web.mvc.uri.UriBuilderFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This tag generates a Report.
 */
public class ReportTag extends BodyTagSupport {

	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(ReportTag.class);

	/**
	 * Template file name with extension, looked up under WEB-INF/descr; a name without a dot makes
	 * getTemplateStream return null and the tag fail.
	 */
	private String template;
	/**
	 * Optional; while null the regular template is always used, whatever the data.
	 */
	private String noResultTemplate;
	/**
	 * Used both as the temp file extension and to pick the exporter: "pdf" and "rtf" match
	 * exactly, and any other value, null included, produces XLS.
	 */
	private String type;

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		// Buffering is required so doAfterBody can read the whole body as XML.
		return EVAL_BODY_BUFFERED;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doAfterBody()
	 */
	public int doAfterBody() throws JspException {
		
		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		HttpSession session = pageContext.getSession();
		ServletContext servletContext = session.getServletContext();
		// The RTX manager from the servlet context supplies configuration, model information and
		// template resources for the rest of the method.
		RTXManager rtx = WebConstants.RTX_KEY.get(servletContext);
		LOG.debug("Report tag session id: " + session.getId());
		
		// Declared outside the try so the finally block can close the streams on every exit path.
		InputStream jasperStream = null;
		OutputStream tempFileStream = null;
		List<File> pdfFilesToEmbed = null;
		File tempFile = null;

		try {
			Document dataDoc = null;
			BodyContent bodyContent = getBodyContent();

			try {
				// A parse failure is wrapped in a JspException, which the outer catch logs and
				// wraps again.
				dataDoc = JRXmlUtils.parse(new InputSource(bodyContent
						.getReader()));
			} catch (JRException e) {
				throw new JspException(e);
			}

			// Clearing the body keeps the raw XML data out of the page output.
			bodyContent.clearBody();

			// The file extension comes from type; the file is registered as a volatile resource of
			// the request's navigation context.
			tempFile = File.createTempFile("wr-report", "." + type);
			VolatileResources.register(WebConstants.NAVIGATION_CONTEXT_KEY.get(pageContext.getRequest()), tempFile);

			try {
				tempFileStream = new FileOutputStream(tempFile);
			} catch (IOException e) {
				throw new JspException(
						"Could not open an output stream on file: " + tempFile);
			}

			// Either value may stay null when there is no session context, which limits template
			// lookup to less specific names.
			String lang = null;
			String country = null;
			ScopedContext sessionCtx = WebConstants.SESSION_CONTEXT_KEY.get(session);
			if (sessionCtx != null) {
				lang = BeanHelper.asString(sessionCtx.get("LanguageISOCtxParam"));
				country = BeanHelper.asString(sessionCtx.get("CountryISOCtxParam"));
			}
			
			// The choice happens before any template stream is opened, so only one of the two
			// templates is ever read.
			if (noResultTemplateRequired(dataDoc)) {
				jasperStream = getTemplateStream(noResultTemplate, lang, country, rtx);
				if (jasperStream == null) {
					throw new JspException("Could not open an input stream for the template 'descr/"+noResultTemplate+"'");
				}
			} else {
				jasperStream = getTemplateStream(template, lang, country, rtx);
				if (jasperStream == null) {
					throw new JspException("Could not open an input stream for the template 'descr/"+template+"'");
				}
			}

			String subModelName = "";
			if(rtx.getModelService().isSubModel()) {
				subModelName = rtx.getApplication().getModelName( rtx.getModelService().getModelId());
			}
			Map<String, Object> params = new HashMap<String, Object>();
			String reportDir = rtx.getConfiguration().getStringProperty("reportDirectory");
			char SEP = File.separatorChar;
			String subReportDir = "";
			// SUBREPORT_DIR precedence is the configured reportDirectory, then
			// workDir/Reports/<submodel>, then the web app's WEB-INF/descr, then
			// workDir/WEB-INF/descr when getRealPath gives null. Each ends with a separator, so
			// "/opt/rep" becomes "/opt/rep/" on Unix.
			if(!StringUtils.isBlank(reportDir)) {
				subReportDir = reportDir+SEP;
			} else if(!StringUtils.isBlank(subModelName)) {
				subReportDir = rtx.getConfiguration().getWorkDirectory()+SEP+"Reports"+SEP+subModelName+SEP;
			} else {
				String realPath = servletContext.getRealPath("/");
				if (realPath != null) {
					subReportDir = realPath + SEP + "WEB-INF" + SEP + "descr" + SEP;
				} else {
					subReportDir = rtx.getConfiguration().getWorkDirectory() + SEP + "WEB-INF" + SEP + "descr" + SEP;
				}
			}
			params.put("SUBREPORT_DIR", subReportDir);
			// Set only when configured; LocaleUtils turns "fr_CH" into language fr, country CH,
			// and throws IllegalArgumentException on a malformed value, which the outer catch
			// converts to a JspException.
			String reportLocale = rtx.getConfiguration().getStringProperty("reportLocale");
			if(!StringUtils.isBlank(reportLocale)) {
				params.put("REPORT_LOCALE", LocaleUtils.toLocale(reportLocale));
			}
			// Null when the page has no wrBaseURI attribute.
			params.put("BASE_URI", pageContext.getAttribute("wrBaseURI"));

			// JRProperties is static, so this setting is not limited to this tag or request.
			JRProperties.setProperty("net.sf.jasperreports.awt.ignore.missing.font",
					"true");

			if ("pdf".equals(type)) {
				try {
					// Records are the nodes matched by the select expression "/Report", so the
					// data's root element must be named Report.
					JRXmlDataSource dataSource = new JRXmlDataSource(dataDoc,
							"/Report");
					if(!StringUtils.isBlank(reportLocale)) {
						dataSource.setLocale(LocaleUtils.toLocale(reportLocale));
					}
					JasperPrint print = JasperFillManager.fillReport(
							jasperStream, params, dataSource);
                    // Only this branch sets pdfFilesToEmbed, so the embedding step below runs for
                    // PDF output alone.
                    JRAdvancedPdfExporter exporter = new JRAdvancedPdfExporter(pageContext);
					exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
					exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, tempFileStream);
					exporter.exportReport();
					pdfFilesToEmbed = exporter.getFilesToEmbed();
				} catch (JRException e) {
					throw new JspException(e);
				}
			} else if ("rtf".equals(type)) {
				try {
					JRXmlDataSource dataSource = new JRXmlDataSource(dataDoc, "/Report");
					if(!StringUtils.isBlank(reportLocale)) {
						dataSource.setLocale(LocaleUtils.toLocale(reportLocale));
					}
					JasperPrint jasperPrint = JasperFillManager.fillReport(
							jasperStream, params, dataSource);
					JRRtfExporter rtfExporter = new JRRtfExporter();
					rtfExporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
					rtfExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, tempFileStream);
					rtfExporter.exportReport();
				} catch (JRException e) {
					throw new JspException(e);
				}
			} else {
				try {
					JRXmlDataSource dataSource = new JRXmlDataSource(dataDoc, "/Report");
					if(!StringUtils.isBlank(reportLocale)) {
						dataSource.setLocale(LocaleUtils.toLocale(reportLocale));
					}
					JasperPrint print = JasperFillManager.fillReport(
							jasperStream, params, dataSource);
					JRXlsExporter exporterXLS = new JRXlsExporter();
					exporterXLS.setParameter(JRExporterParameter.JASPER_PRINT, print);
					exporterXLS.setParameter(JRExporterParameter.OUTPUT_STREAM, tempFileStream);
					// Keeps all pages on one sheet, lets numeric cells be typed as numbers, leaves
					// the background transparent and removes empty rows between records.
					exporterXLS.setParameter(JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
					exporterXLS.setParameter(JRXlsAbstractExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
					exporterXLS.setParameter(JRXlsAbstractExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
					exporterXLS.setParameter(JRXlsAbstractExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
					exporterXLS.exportReport();
				} catch (JRException e) {
					throw new JspException(e);
				}
			}
			// Closed before embedPDFs so it can reopen and rewrite the same file; the second close
			// in finally ignores IOException.
			tempFileStream.close();
			if(pdfFilesToEmbed != null && !pdfFilesToEmbed.isEmpty() && tempFile != null && tempFile.exists() && tempFile.isFile()) {
				embedPDFs(tempFile, pdfFilesToEmbed);
			}
				
			// Keys look like "wr-report/123456/Invoice.pdf"; a new random number is drawn until
			// the key is free in both session and application scope.
			String key;
			Random random = new SecureRandom();
			do {
				key = "wr-report/" + Math.abs(random.nextInt()) + "/"
						+ getReportFileName(dataDoc, type);
			} while (session.getAttribute(key) != null || servletContext.getAttribute(key) != null);
			// Stored in both scopes, so the file can be found by key from either one.
			session.setAttribute(key, tempFile);
			servletContext.setAttribute(key, tempFile);
			
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			// When a merge list is present, the file is only added to it: no page variable is set
			// and no redirect is sent.
			List<File> reports = (List<File>) request.getAttribute("com.cyderex.web.mvc.MERGE_REPORT_LIST");
			if(reports == null) {
				// The id attribute names a page-scope String variable holding the key.
				if (getId() != null) {
					LOG.debug("Writing context variable " + getId());
					pageContext.setAttribute(getId(), key);
				} else {
					LOG.debug("Redirecting to report servlet");
					// The redirect targets the key as path, and the URL is made absolute when the
					// model uses URL fragments.
					UriBuilder url = UriBuilderFactory.newUriBuilder(request, rtx).setPath(key);
					if(rtx.getModelService().useURLFragments()) {
						url.setAbsolute(true);
					}
					response.sendRedirect(response.encodeRedirectURL(url.build()));
				}
			} else {
				LOG.debug("Update the request attributes with the report file path");
				reports.add(tempFile);
			}			
		} catch (Throwable e) {
			LOG.error("Unable to build the report", e);
			throw new JspException(e);
		} finally {
			if (jasperStream != null) {
				try {
					jasperStream.close();
				} catch (IOException e) {}
			}
			if (tempFileStream != null) {
				try {
					tempFileStream.flush();
					tempFileStream.close();
				} catch (IOException e) {}
			}
			// Temp BLOB files written during body evaluation are deleted whether or not the report
			// succeeded; FileBlob files are never listed here, so they are kept.
			List<File> tempFiles = (List<File>) pageContext.getAttribute("com.cyderex.web.mvc.TEMP_BLOB_REPORT_FILES");
			if(tempFiles != null) {
				for (Iterator<File> it = tempFiles.iterator();it.hasNext();) {
		    		File file = it.next();
		    		file.delete();
		    	}
			}
		}

		// The body is evaluated only once.
		return SKIP_BODY;
	}

	/**
	 * Uses the first direct child element ReportFileName with non-empty text and skips empty ones.
	 * For type pdf, "Invoice" becomes "Invoice.pdf" and "Invoice.pdf" stays as is; with no usable
	 * element the name is "Report.pdf". The text is not trimmed, so whitespace counts as a name.
	 */
	private String getReportFileName(Document dataDoc, String type) {
		Element rootElem = dataDoc.getDocumentElement();
		if (rootElem != null) {
			NodeList children = rootElem.getChildNodes();
			int size = children.getLength();
			for (int i = 0; i < size; i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element) child;
					if ("ReportFileName".equals(elem.getTagName())) {
						String title = getText(elem);
						if (!title.equals("")) {
							if (title.endsWith("." + type)) {
								return title;
							}
							return title + "." + type;
						}
					}
				}
			}
		}
		return "Report." + type;
	}

	/**
	 * Concatenates only direct TEXT_NODE children; CDATA sections and nested elements contribute
	 * nothing.
	 */
	private static String getText(Element elem) {
		NodeList children = elem.getChildNodes();
		int size = children.getLength();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < size; i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}

	/**
	 * Rewrites tempFile as one PDF: the report's pages first, then the pages of each embedded file
	 * in list order. A file that fails with an IOException is logged and skipped, and the rest are
	 * still appended.
	 */
	private void embedPDFs(File tempFile, List<File> pdfFilesToEmbed) throws JspException {
		File reportCopy = null;
		OutputStream tempFileStream = null;

		try {
			// Opening tempFile for output truncates it, so the report is first copied here and
			// read back from the copy.
			reportCopy = File.createTempFile("wr-report", "." + type);
			reportCopy.deleteOnExit();
			FileUtils.copyFile(tempFile, reportCopy);

			try {
				tempFileStream = new FileOutputStream(tempFile);
			} catch (IOException e) {
				throw new JspException(
						"Could not open an output stream on file: " + tempFile);
			}

			// Sized for the report copy plus every embedded file.
			List<File> files = new ArrayList<File>(pdfFilesToEmbed.size() + 1);
			files.add(reportCopy);
			files.addAll(pdfFilesToEmbed);

			com.lowagie.text.Document document = new com.lowagie.text.Document();
			PdfCopy writer = new PdfCopy(document, tempFileStream);
			document.open();

			for (File file : files) {
				InputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(file));

					PdfReader reader = new PdfReader(in);
					// Named destinations are resolved before import so links inside the copied
					// pages keep working.
					reader.consolidateNamedDestinations();
					// PdfReader pages are 1-based, hence j + 1.
					for (int n = reader.getNumberOfPages(), j = 0; j < n; j++) {
						PdfImportedPage page = writer.getImportedPage(reader, j + 1);
						writer.addPage(page);
					}
				} catch (IOException e) {
					LOG.error("Unable to embed PDF file: " + file.getAbsolutePath(), e);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
			// Closing the document finishes writing the merged PDF into tempFileStream.
			document.close();
		} catch (DocumentException e) {
			throw new JspException(e);
		} catch (IOException e) {
			throw new JspException(e);
		} finally {
			IOUtils.closeQuietly(tempFileStream);
			// The copy is removed on every exit path; deleteOnExit above only covers a failed
			// delete.
			if (reportCopy != null) {
				reportCopy.delete();
			}
		}
	}

    /**
     * Loads the template taking care of template localization.
     * 
     * @param baseName 			The base name of the template
     * @param lang				The language selected by the user
     * @param country			The country selected by the user
     * @param rtx				The RTX
     * @return					The template
     */
    private InputStream getTemplateStream(String baseName, String lang, String country, RTXManager rtx) {
    	// Splitting at the last dot turns "a.b.jasper" into name "a.b" and extension ".jasper".
    	int index = baseName.lastIndexOf(".");
    	if (index == -1) {
    		return null;
    	}
    	String name = baseName.substring(0, index);
    	String ext = baseName.substring(index);
    	
    	InputStream inStream = null;
		// For "orders.jasper" with de and CH, the tried paths are orders_de_CH.jasper, then
		// orders_de.jasper, then orders.jasper under WEB-INF/descr. A country without a language
		// is never used, and an IOException counts as not found.
		if (lang != null && country != null) {
			// try to load template with both language and country
			try {
				inStream = rtx.getResourceStream("WEB-INF/descr/"+name+'_'+lang+'_'+country+ext);
				if (inStream != null) {
					return inStream;
				}
			} catch (IOException e) {}
		}
		if (lang != null) {
			// try to load template with only language code
			try {
				inStream = rtx.getResourceStream("WEB-INF/descr/"+name+'_'+lang+ext);
				if (inStream != null) {
					return inStream;
				}
			} catch (IOException e) {}
		}
		
		// return base template
    	try {
			inStream = rtx.getResourceStream("WEB-INF/descr/"+baseName);
			if (inStream != null) {
				return inStream;
			}
		} catch (IOException e) {
		}
    	
    	return null;
    }

	/**
	 * Checks if, according to the empty page recovery logic for empty result data files, 
	 * the standard report template can be used or if the "no result" template must be used
	 * instead.
	 * 
	 * @param dataDoc		The Jaspersoft data document
	 * @return				<code>true</code> if the "no result" template must be used, <code>false</code> otherwise
	 */
	private boolean noResultTemplateRequired(Document dataDoc) {
		// Without a "no result" template the regular one is always used.
		if (noResultTemplate == null) {
			return false;
		}

		Element root = dataDoc.getDocumentElement();
		if (root == null) {
			return true;
		}

		// getElementsByTagName("*") counts all descendant elements, so a root with only text or no
		// content, such as <Report/>, selects the "no result" template.
		if (root.getElementsByTagName("*").getLength() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Sets the template name.
	 * @param template
	 */
	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * Sets the type of report to generate.
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Sets the noResultTemplate name.
	 * @param noResultTemplate
	 */
	public void setNoResultTemplate(String noResultTemplate) {
		this.noResultTemplate = noResultTemplate;
	}
	
	/**
	 * Writes the XML-escaped absolute path of a Blob page attribute into the JSP output, so it can
	 * appear inside the XML report body. A FileBlob's own file is used directly; other blobs are
	 * serialized to a temp file named with the blob's type as extension. That file is listed for
	 * deletion after the report. A missing attribute writes nothing, and errors are only logged,
	 * so the path may be left out.
	 */
	public static void writeBLOBFilePath(PageContext pageContext, String blobAttrName) {
		try {
			Blob blob = (Blob) pageContext.getAttribute(blobAttrName);
			File file = null;
			if(blob != null) {
				if (blob instanceof FileBlob) {
					file = ((FileBlob) blob).getFile();
				} else {
					file = File.createTempFile("wr-report-blob", "." + blob.getType());
					file.deleteOnExit();
					// The list lives in page scope, where doAfterBody reads it back for cleanup.
					List<File> tempFiles = (List<File>) pageContext.getAttribute("com.cyderex.web.mvc.TEMP_BLOB_REPORT_FILES");
					if (tempFiles == null) {
						tempFiles = new ArrayList<File>();
						pageContext.setAttribute("com.cyderex.web.mvc.TEMP_BLOB_REPORT_FILES", tempFiles);
					}
                    tempFiles.add(file);
					BlobSerializer.of(blob).writeTo(file);
				}
				pageContext.getOut().write(StringEscapeUtils.escapeXml(file.getAbsolutePath()));
			}
		} catch (Throwable e) {
			LOG.error("Unable to create temp BLOB file: " + pageContext.getAttribute(blobAttrName), e);
		}
	}	
}
