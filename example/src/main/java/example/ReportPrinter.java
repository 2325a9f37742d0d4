/*
 * Exports a filled JasperReports print in one of two ways: as CSV to a stream the caller supplies,
 * or to a print service. Each method builds a new exporter, sets its options with setParameter and
 * then calls exportReport. Neither method keeps any state between calls.
 */
package example;

import java.io.OutputStream;
import javax.print.attribute.HashPrintRequestAttributeSet;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

public class ReportPrinter {

    /**
     * The caller owns the stream and must close it; the method only writes CSV to it and leaves it
     * open.
     */
    public void exportCsv(JasperPrint print, OutputStream out) throws JRException {
        JRCsvExporter exporter = new JRCsvExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
        exporter.exportReport();
    }

    public void print(JasperPrint print) throws JRException {
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
        // An empty attribute set is passed, so no print request attributes are preset. The page
        // dialog is suppressed, but the print dialog is shown before printing.
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, new HashPrintRequestAttributeSet());
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.TRUE);
        exporter.exportReport();
    }
}
