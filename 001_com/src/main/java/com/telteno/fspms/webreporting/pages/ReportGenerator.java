/*
 * Streams a report as XML, either as a table or as one of four chart types, chosen by the
 * "report-type" parameter. The report's plugin is looked up by "report-name", and the whole run
 * takes place inside a transaction callback. When the plugin is missing or returns no data, a
 * skeleton document is written instead. Checked exceptions are wrapped so they can leave the
 * callback, and are unwrapped again outside it.
 */
package com.telteno.fspms.webreporting.pages;

import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.xml.XmlUtils;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.webreporting.WebReportingAccessor;
import com.telteno.fspms.webreporting.reports.ChartGeneratorPlugin;
import com.telteno.fspms.webreporting.reports.GeneratorPluginFactory;
import com.telteno.fspms.webreporting.reports.TableData;
import com.telteno.fspms.webreporting.reports.TablePlugin;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;

import org.apache.avalon.framework.parameters.ParameterException;
import org.apache.cocoon.ProcessingException;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ReportGenerator extends FspmwrAbstractGenerator {

	private static final String XML_ATTRIBUTE_TABLE_SUMMARY_ROW = "summary";
	
	@Override
	public void generate() throws SAXException, ProcessingException {
		try {
			// The callback returns null. SQLException is wrapped as a ProcessingException, so
			// database errors reach the caller as processing errors.
			WebReportingAccessor.getTransactionOperations().execute((ts) -> {
				try {
					String reportName = this.parameters.getParameter("report-name", "");
					String reportType = this.parameters.getParameter("report-type", "table");
					// Defaults to "table". A type that is neither "table" nor a chart type
					// produces no SAX events.
					if ("table".equalsIgnoreCase(reportType)) {
						TablePlugin plugin = (TablePlugin) GeneratorPluginFactory.getGeneratorPlugin(reportName);
						generateTable(plugin, reportType);
					} else if (isChartReportType(reportType)) {
						ChartGeneratorPlugin plugin = (ChartGeneratorPlugin) GeneratorPluginFactory.getGeneratorPlugin(reportName);
						generateChart(plugin, reportType);
					}
					return null;
				} catch (final SQLException ex) {
					throw new CheckedExceptionWrapper(new ProcessingException(ex));
				} catch (final SAXException ex) {
					throw new CheckedExceptionWrapper(ex);
				}
			});
		} catch (final CheckedExceptionWrapper ex) {
			// SAX and processing exceptions wrapped inside the callback leave as the declared
			// exceptions. Any other wrapped cause leaves as the wrapper.
			ex.rethrowIfIs(SAXException.class);
			ex.rethrowIfIs(ProcessingException.class);
			throw ex;
		}
	}

	/**
	 * The match is case-insensitive, so "PIE" and "pie" are both accepted.
	 */
	private boolean isChartReportType(String reportType) {
		return (   "pie".equalsIgnoreCase(reportType)
				|| "bar".equalsIgnoreCase(reportType)
				|| "line".equalsIgnoreCase(reportType)
				|| "percent-bar".equalsIgnoreCase(reportType));
	}

	private void generateChart(ChartGeneratorPlugin plugin, String reportType) throws SAXException, SQLException {
		if (plugin == null) {
			generateEmptyChart(plugin, reportType);
			return;
		}

		// Row 0 holds the labels and each later row is one layer of values. getDomainId falls back
		// to the user's domain when the "id" parameter names no domain_tree row.
		String[][] labelsAndValues = plugin.getChartLabelsAndValues(getDomainId(), this.parameters);
		if (labelsAndValues == null || labelsAndValues.length == 0) {
			generateEmptyChart(plugin, reportType);
			return;
		}
		
		// Example: a 3×4 array gives 2 layers of 4 items each. Every value row must be at least as
		// long as row 0.
		int layers = labelsAndValues.length - 1;
        int valuesCount = labelsAndValues[0].length;
        
        this.contentHandler.startDocument();
        this.contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
        AttributesImpl attr = new AttributesImpl();
        attr.addAttribute("", "type", "type", "CDATA", reportType);
        attr.addAttribute("", "title", "title", "CDATA", plugin.getTitle(this.parameters, reportType, getLocale()));
        attr.addAttribute("", "date", "date", "CDATA", plugin.getDate(this.parameters));
        this.contentHandler.startElement("", "chart", "chart", attr);
        attr.clear();
        
        this.contentHandler.startElement("", "chart-header", "chart-header", attr);
        for (int i = 0; i < valuesCount; i++) {
            this.addElement("chart-label", labelsAndValues[0][i], attr);
        }
        this.contentHandler.endElement("", "chart-header", "chart-header");
        
        for (int i = 0; i < layers; i++) {

			String label = plugin.getChartLayerLabel(labelsAndValues, i);
			if (label != null) {
				// The label attribute is set only when the plugin returns one.
				attr.addAttribute("", "label", "label", "CDATA", label);
			}
			
        	contentHandler.startElement("", "chart-layer", "chart-layer", attr);
        	// Cleared after the layer element so that chart-item elements carry no label and the
        	// next layer starts with no attributes.
        	attr.clear();
	        for (int j = 0; j < valuesCount; j++) {
	        	this.addElement("chart-item", labelsAndValues[i + 1][j], attr);
	        }
	        contentHandler.endElement("", "chart-layer", "chart-layer");
        }
        this.contentHandler.endElement("", "chart", "chart");

        this.contentHandler.endPrefixMapping("xml");
        this.contentHandler.endDocument();
	}

	private void generateTable(TablePlugin plugin, String reportType) throws SAXException, SQLException {
		if (plugin == null) {
			generateEmptyTable(plugin, reportType);
			return;
		}
		
		TableData tableData = plugin.getTableColumnValues(getDomainId(), this.parameters);
		
		// A table with no rows still gets headers, which come from the plugin's own column count.
		if (tableData.getRowCount() == 0) {
			generateEmptyTable(plugin, reportType);
			return;
		}

		String[] headers = plugin.getTableColumnHeaderNames(this.parameters);
		int rowCount = tableData.getRowCount();
		int columnCount = tableData.getColumnCount();

		// In print mode, for tables containing hosts, the last column is left out of both headers
		// and rows. Example: 5 data columns produce 4 cells, at indices 0–3.
		if(plugin.tableContainsHosts() && this.parameters.getParameterAsBoolean("print", false)) {
			columnCount--;
		}
		
		AttributesImpl attr = new AttributesImpl();
		
		// Document start
        this.contentHandler.startDocument();
        this.contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
        attr.clear();
        attr.addAttribute("", "title", "title", "CDATA", plugin.getTitle(this.parameters, reportType, getLocale()));
        attr.addAttribute("", "date", "date", "CDATA", plugin.getDate(this.parameters));
        this.contentHandler.startElement("", "table", "table", attr);

        // TABLE HEADERS //
        attr.clear();
        this.contentHandler.startElement("", "table-header", "table-header", attr);
        // "sort" is a 1-based column index whose sign gives the direction. The default 1 marks the
        // first column as "asc", and -3 marks the third as "desc".
        int sortingColumn = this.parameters.getParameterAsInteger("sort", 1);
        for (int col = 0; col < columnCount; col++) {
        	attr.addAttribute("", "type", "type", "CDATA", plugin.getTableColumnHeaderType(this.parameters, col));
        	if (Math.abs(sortingColumn) == (col + 1)) {
        		attr.addAttribute("", "sort", "sort", "CDATA", (sortingColumn > 0) ? "asc" : "desc");
        	}
        	// headers must have at least columnCount entries.
        	this.addElement("table-cell", headers[col], attr);
        	attr.clear();
        }
        this.contentHandler.endElement("", "table-header", "table-header");

        // TABLE CONTENTS (data rows) //
        for (int row = 0; row < rowCount; row++) {
        	
        	// Mark if row is part of the summary
        	if (tableData.isSummaryRow(row)) {  
        		// Only summary rows get this attribute. It is cleared right after the row element
        		// opens, so the cells don't inherit it.
        		attr.addAttribute("", XML_ATTRIBUTE_TABLE_SUMMARY_ROW, XML_ATTRIBUTE_TABLE_SUMMARY_ROW, "CDATA", "true");
        	} 
        	
        	this.contentHandler.startElement("", "table-data", "table-data", attr);
        	attr.clear();
        	
        	for (int col = 0; col < columnCount; col++) {
        		// Each cell's type comes from the plugin per column, separately from the header
        		// type.
        		attr.addAttribute("", "type", "type", "CDATA", plugin.getTableColumnType(this.parameters, col));
        		this.addElement("table-cell", tableData.getValue(row, col), attr);
        		attr.clear();
        	}
        	this.contentHandler.endElement("", "table-data", "table-data");
        	
        }

        // Document end
        this.contentHandler.endElement("", "table", "table");
        this.contentHandler.endPrefixMapping("xml");
        this.contentHandler.endDocument();
	}

	/**
	 * Returns the locale of the language given in the "lang" parameter. If the
	 * parameter is missing or names no known language, the locale of the
	 * resources is returned.
	 * 
	 * @return locale in use
	 */
	private Locale getLocale() {
		// getParameter without a default throws ParameterException when "lang" is absent, and that
		// case is handled by the catch.
		try {
			return Optional.ofNullable(Language.getLanguageByLanguageCode(this.parameters.getParameter("lang")))
				.map(Language::getLocale)
				.orElseGet(ResourceUtils::getResourceLocale);
		} catch (final ParameterException e) {
			return ResourceUtils.getResourceLocale();
		}
	}

	/**
	 * With no plugin, only a bare table element is written. Otherwise the headers use the same
	 * sort and print rules as generateTable, followed by one row of empty cells.
	 */
	private void generateEmptyTable(TablePlugin plugin, String mode) throws SAXException {
		this.contentHandler.startDocument();
        this.contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
        AttributesImpl attr = new AttributesImpl();
        if (null != plugin) {
        	attr.addAttribute("", "title", "title", "CDATA", plugin.getTitle(this.parameters, mode, getLocale()));
        	attr.addAttribute("", "date", "date", "CDATA", plugin.getDate(this.parameters));
        }
        this.contentHandler.startElement("", "table", "table", attr);
        
        if (null != plugin) {
        	attr.clear();
            this.contentHandler.startElement("", "table-header", "table-header", attr);
            int sort = this.parameters.getParameterAsInteger("sort", 1);
            String[] headers = plugin.getTableColumnHeaderNames(this.parameters);
            int columns = plugin.getTableColumnCount(this.parameters);
            if(plugin.tableContainsHosts() && this.parameters.getParameterAsBoolean("print", false)) {
    			columns--;
    		}
            for (int i = 0; i < columns; i++) {
            	attr.addAttribute("", "type", "type", "CDATA", plugin.getTableColumnHeaderType(this.parameters, i));
            	if (Math.abs(sort) == (i + 1)) {
            		attr.addAttribute("", "sort", "sort", "CDATA", (sort > 0) ? "asc" : "desc");
            	}
            	this.addElement("table-cell", headers[i], attr);
            	attr.clear();
            }
            this.contentHandler.endElement("", "table-header", "table-header");
            
            // attr was cleared in the header loop, so the placeholder row and its cells carry no
            // attributes.
            this.contentHandler.startElement("", "table-data", "table-data", attr);
            for (int i = 0; i < columns; i++) {
            	this.contentHandler.startElement("", "table-cell", "table-cell", attr);
                this.contentHandler.endElement("", "table-cell", "table-cell");
            }
            this.contentHandler.endElement("", "table-data", "table-data");
        }
        
        this.contentHandler.endElement("", "table", "table");
        this.contentHandler.endPrefixMapping("xml");
        this.contentHandler.endDocument();
	}
	
	/**
	 * The type attribute is always present, but title and date appear only when a plugin exists.
	 * No header or layers are written.
	 */
	protected void generateEmptyChart(ChartGeneratorPlugin plugin, String mode) throws SAXException {
		this.contentHandler.startDocument();
        this.contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
        AttributesImpl attr = new AttributesImpl();
        attr.addAttribute("", "type", "type", "CDATA", mode);
        if (null != plugin) {
        	attr.addAttribute("", "title", "title", "CDATA", plugin.getTitle(this.parameters, mode, getLocale()));
        	attr.addAttribute("", "date", "date", "CDATA", plugin.getDate(this.parameters));
        }
        this.contentHandler.startElement("", "chart", "chart", attr);
        this.contentHandler.endElement("", "chart", "chart");
        this.contentHandler.endPrefixMapping("xml");
        this.contentHandler.endDocument();
	}
	
	/**
	 * A null value gives an empty element with no CDATA section. The length is taken after invalid
	 * characters are removed.
	 */
	private void addElement(final String elementName, String value, final AttributesImpl attr) throws SAXException {
		this.contentHandler.startElement("", elementName, elementName, attr);
		if (value != null) {
			// strip characters that are not allowed in XML before writing the CDATA section
			value = XmlUtils.removeInvalidXmlCharacters(value);
			this.lexicalHandler.startCDATA();
			
			this.contentHandler.characters(value.toCharArray(), 0, value.length());

			this.lexicalHandler.endCDATA();
		}
		this.contentHandler.endElement("", elementName, elementName);
	}
}
