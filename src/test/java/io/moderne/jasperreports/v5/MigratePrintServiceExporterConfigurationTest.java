/*
 * Checks the MigratePrintServiceExporterConfiguration recipe, which gathers a print-service
 * exporter's setParameter calls into one SimplePrintServiceExporterConfiguration. In the expected
 * output, a new local configuration is declared where the first collected call stood. Each
 * parameter turns into its setter, in the original order, and setConfiguration on that exporter
 * follows. Boolean.TRUE and Boolean.FALSE become plain boolean literals, and the
 * JRPrintServiceExporterParameter import is dropped once unused.
 */
package io.moderne.jasperreports.v5;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigratePrintServiceExporterConfigurationTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // As in the other recipe test, types resolve from the jasperreports-5 classpath resource
        // so the recipe can match calls by their exporter type.
        spec.recipe(new MigratePrintServiceExporterConfiguration())
          .parser(JavaParser.fromJavaVersion()
            .classpathFromResources(new InMemoryExecutionContext(), "jasperreports-5"));
    }

    /**
     * Three contiguous calls on one local exporter become five statements: the declaration, three
     * setters and the setConfiguration call. The attribute-set argument is moved over unchanged,
     * and the later exportReport call stays where it was.
     */
    @Test
    void severalCallsBecomeOneConfiguration() {
        rewriteRun(
          java(
            """
              import javax.print.attribute.PrintRequestAttributeSet;
              import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
              import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

              class A {
                  void print(PrintRequestAttributeSet attributeSet) throws Exception {
                      JRPrintServiceExporter exporter = new JRPrintServiceExporter();
                      exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, attributeSet);
                      exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
                      exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.TRUE);
                      exporter.exportReport();
                  }
              }
              """,
            """
              import javax.print.attribute.PrintRequestAttributeSet;
              import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
              import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

              class A {
                  void print(PrintRequestAttributeSet attributeSet) throws Exception {
                      JRPrintServiceExporter exporter = new JRPrintServiceExporter();
                      SimplePrintServiceExporterConfiguration printServiceConfiguration = new SimplePrintServiceExporterConfiguration();
                      printServiceConfiguration.setPrintRequestAttributeSet(attributeSet);
                      printServiceConfiguration.setDisplayPageDialog(false);
                      printServiceConfiguration.setDisplayPrintDialog(true);
                      exporter.setConfiguration(printServiceConfiguration);
                      exporter.exportReport();
                  }
              }
              """
          )
        );
    }

    /**
     * Even a lone call gets the full declare, set and attach pattern. A primitive true argument
     * goes to the setter as written.
     */
    @Test
    void singleCallBecomesConfiguration() {
        rewriteRun(
          java(
            """
              import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
              import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

              class A {
                  void print(JRPrintServiceExporter exporter) throws Exception {
                      exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, true);
                      exporter.exportReport();
                  }
              }
              """,
            """
              import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
              import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

              class A {
                  void print(JRPrintServiceExporter exporter) throws Exception {
                      SimplePrintServiceExporterConfiguration printServiceConfiguration = new SimplePrintServiceExporterConfiguration();
                      printServiceConfiguration.setDisplayPrintDialog(true);
                      exporter.setConfiguration(printServiceConfiguration);
                      exporter.exportReport();
                  }
              }
              """
          )
        );
    }

    /**
     * Calls are grouped per receiver, so each exporter gets its own configuration object directly
     * before its own setConfiguration call. The second local is named printServiceConfiguration1
     * so it does not clash with the first name in the same block.
     */
    @Test
    void twoExportersInOneBlockGetTheirOwnConfiguration() {
        rewriteRun(
          java(
            """
              import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
              import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

              class A {
                  void print(JRPrintServiceExporter first, JRPrintServiceExporter second) {
                      first.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, true);
                      second.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, true);
                  }
              }
              """,
            """
              import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
              import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

              class A {
                  void print(JRPrintServiceExporter first, JRPrintServiceExporter second) {
                      SimplePrintServiceExporterConfiguration printServiceConfiguration = new SimplePrintServiceExporterConfiguration();
                      printServiceConfiguration.setDisplayPageDialog(true);
                      first.setConfiguration(printServiceConfiguration);
                      SimplePrintServiceExporterConfiguration printServiceConfiguration1 = new SimplePrintServiceExporterConfiguration();
                      printServiceConfiguration1.setDisplayPrintDialog(true);
                      second.setConfiguration(printServiceConfiguration1);
                  }
              }
              """
          )
        );
    }

    /**
     * No after source is given, so the file must stay exactly as written. PRINT_SERVICE is not one
     * of the mapped parameters, and both receivers are the exporter field, reached bare or as
     * this.exporter, rather than a local variable or method parameter.
     */
    @Test
    void unmappedParameterAndFieldReceiverStayUnchanged() {
        rewriteRun(
          java(
            """
              import javax.print.PrintService;
              import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
              import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

              class A {
                  JRPrintServiceExporter exporter;

                  void print(PrintService service) {
                      exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, service);
                      this.exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, true);
                  }
              }
              """
          )
        );
    }
}
