/*
 * Checks how the MigrateExporterSetParameter recipe rewrites exporter setParameter calls in
 * sources parsed against the jasperreports-5 classpath resource. Each test gives a before source
 * and, when something changes, the expected after source. Input parameters become setExporterInput
 * with SimpleExporterInput. Stream, file and file-name outputs become
 * SimpleOutputStreamExporterOutput, writers become SimpleWriterExporterOutput, and the
 * images-to-align setting is dropped. The tests also cover the new import being added, unused
 * JRExporterParameter imports being removed, calls inside lambdas, statically imported constants,
 * and calls the recipe must leave alone.
 */
package io.moderne.jasperreports.v5;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;

class MigrateExporterSetParameterTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Every test shares this recipe and parser. Types such as JRCsvExporter and
        // JRExporterParameter resolve from the jasperreports-5 resource, loaded through a fresh
        // InMemoryExecutionContext.
        spec.recipe(new MigrateExporterSetParameter())
          .parser(JavaParser.fromJavaVersion()
            .classpathFromResources(new InMemoryExecutionContext(), "jasperreports-5"));
    }

    /**
     * Covers three input kinds: a single JasperPrint, a List of them and an InputStream. Each
     * becomes its own setExporterInput call, in the original order, wrapping the same argument.
     * The JRExporterParameter import is dropped because nothing else uses it.
     */
    @Test
    void inputParametersBecomeExporterInput() {
        rewriteRun(
          // 5.6.1 takes a List<JasperPrint> through SimpleExporterInput.getInstance, not the
          // constructor, so the rewritten JASPER_PRINT_LIST call has no constructor type here.
          spec -> spec.afterTypeValidationOptions(TypeValidation.all().constructorInvocations(false)),
          java(
            """
              import java.io.InputStream;
              import java.util.List;
              import net.sf.jasperreports.engine.JRExporterParameter;
              import net.sf.jasperreports.engine.JasperPrint;
              import net.sf.jasperreports.engine.export.JRCsvExporter;

              class A {
                  void export(JasperPrint print, List<JasperPrint> prints, InputStream in) {
                      JRCsvExporter exporter = new JRCsvExporter();
                      exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
                      exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, prints);
                      exporter.setParameter(JRExporterParameter.INPUT_STREAM, in);
                  }
              }
              """,
            """
              import java.io.InputStream;
              import java.util.List;
              import net.sf.jasperreports.engine.JasperPrint;
              import net.sf.jasperreports.engine.export.JRCsvExporter;
              import net.sf.jasperreports.export.SimpleExporterInput;

              class A {
                  void export(JasperPrint print, List<JasperPrint> prints, InputStream in) {
                      JRCsvExporter exporter = new JRCsvExporter();
                      exporter.setExporterInput(new SimpleExporterInput(print));
                      exporter.setExporterInput(new SimpleExporterInput(prints));
                      exporter.setExporterInput(new SimpleExporterInput(in));
                  }
              }
              """
          )
        );
    }

    /**
     * All four output parameters map to SimpleOutputStreamExporterOutput, including the one passed
     * through a local constant. In each case the original value, whether stream, file-name string
     * or File, is its sole constructor argument. The JRExporterParameter import survives here
     * because the CHARACTER_OUTPUT field still refers to it.
     */
    @Test
    void outputParametersBecomeStreamExporterOutput() {
        rewriteRun(
          java(
            """
              import java.io.File;
              import java.io.OutputStream;
              import net.sf.jasperreports.engine.JRExporterParameter;
              import net.sf.jasperreports.engine.export.JRCsvExporter;

              class A {
                  // 5.6.1 has no CHARACTER_OUTPUT; the recipe reads only the constant's simple name.
                  static final JRExporterParameter CHARACTER_OUTPUT = JRExporterParameter.OUTPUT_STREAM;

                  void export(JRCsvExporter exporter, OutputStream out, File file) {
                      exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
                      exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, "report.csv");
                      exporter.setParameter(JRExporterParameter.OUTPUT_FILE, file);
                      exporter.setParameter(CHARACTER_OUTPUT, out);
                  }
              }
              """,
            """
              import java.io.File;
              import java.io.OutputStream;
              import net.sf.jasperreports.engine.JRExporterParameter;
              import net.sf.jasperreports.engine.export.JRCsvExporter;
              import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

              class A {
                  // 5.6.1 has no CHARACTER_OUTPUT; the recipe reads only the constant's simple name.
                  static final JRExporterParameter CHARACTER_OUTPUT = JRExporterParameter.OUTPUT_STREAM;

                  void export(JRCsvExporter exporter, OutputStream out, File file) {
                      exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
                      exporter.setExporterOutput(new SimpleOutputStreamExporterOutput("report.csv"));
                      exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
                      exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
                  }
              }
              """
          )
        );
    }

    /**
     * A Writer under OUTPUT_WRITER takes the writer-based output class instead of the stream one,
     * and the JRExporterParameter import is removed once unused.
     */
    @Test
    void outputWriterBecomesWriterExporterOutput() {
        rewriteRun(
          java(
            """
              import java.io.Writer;
              import net.sf.jasperreports.engine.JRExporterParameter;
              import net.sf.jasperreports.engine.export.JRCsvExporter;

              class A {
                  void export(JRCsvExporter exporter, Writer writer) {
                      exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, writer);
                  }
              }
              """,
            """
              import java.io.Writer;
              import net.sf.jasperreports.engine.export.JRCsvExporter;
              import net.sf.jasperreports.export.SimpleWriterExporterOutput;

              class A {
                  void export(JRCsvExporter exporter, Writer writer) {
                      exporter.setExporterOutput(new SimpleWriterExporterOutput(writer));
                  }
              }
              """
          )
        );
    }

    /**
     * The call is the body of an expression lambda passed to run. The recipe must therefore reach
     * nested expressions, not only top-level statements, and the lambda keeps its shape around the
     * new call.
     */
    @Test
    void callInLambdaArgumentIsMigrated() {
        rewriteRun(
          java(
            """
              import java.io.Writer;
              import net.sf.jasperreports.engine.JRExporterParameter;
              import net.sf.jasperreports.engine.export.JRCsvExporter;

              class A {
                  void export(JRCsvExporter exporter, Writer writer) {
                      run(() -> exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, writer));
                  }

                  void run(Runnable task) {
                  }
              }
              """,
            """
              import java.io.Writer;
              import net.sf.jasperreports.engine.export.JRCsvExporter;
              import net.sf.jasperreports.export.SimpleWriterExporterOutput;

              class A {
                  void export(JRCsvExporter exporter, Writer writer) {
                      run(() -> exporter.setExporterOutput(new SimpleWriterExporterOutput(writer)));
                  }

                  void run(Runnable task) {
                  }
              }
              """
          )
        );
    }

    /**
     * IS_USING_IMAGES_TO_ALIGN gets no replacement call: the whole statement is deleted and its
     * JRHtmlExporterParameter import goes with it. The following exportReport call is left as it
     * was.
     */
    @Test
    void imagesToAlignCallIsRemoved() {
        rewriteRun(
          java(
            """
              import net.sf.jasperreports.engine.export.JRHtmlExporter;
              import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;

              class A {
                  void export(JRHtmlExporter exporter) {
                      exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
                      exporter.exportReport();
                  }
              }
              """,
            """
              import net.sf.jasperreports.engine.export.JRHtmlExporter;

              class A {
                  void export(JRHtmlExporter exporter) {
                      exporter.exportReport();
                  }
              }
              """
          )
        );
    }

    /**
     * The constant arrives through a static import with no class qualifier, yet it is still
     * matched. The static import is removed once no code refers to it.
     */
    @Test
    void staticallyImportedConstantIsMigrated() {
        rewriteRun(
          java(
            """
              import net.sf.jasperreports.engine.JasperPrint;
              import net.sf.jasperreports.engine.export.JRCsvExporter;

              import static net.sf.jasperreports.engine.JRExporterParameter.JASPER_PRINT;

              class A {
                  void export(JRCsvExporter exporter, JasperPrint print) {
                      exporter.setParameter(JASPER_PRINT, print);
                  }
              }
              """,
            """
              import net.sf.jasperreports.engine.JasperPrint;
              import net.sf.jasperreports.engine.export.JRCsvExporter;
              import net.sf.jasperreports.export.SimpleExporterInput;

              class A {
                  void export(JRCsvExporter exporter, JasperPrint print) {
                      exporter.setExporterInput(new SimpleExporterInput(print));
                  }
              }
              """
          )
        );
    }

    /**
     * With no after source, this test passes only if the recipe changes nothing. The bare
     * setParameter call has no explicit receiver, and the this-qualified call passes
     * CHARACTER_ENCODING, which is not among the rewritten parameters.
     */
    @Test
    void unlistedParameterAndUnqualifiedCallStayUnchanged() {
        rewriteRun(
          java(
            """
              import net.sf.jasperreports.engine.JRExporterParameter;
              import net.sf.jasperreports.engine.JasperPrint;
              import net.sf.jasperreports.engine.export.JRCsvExporter;

              class MyExporter extends JRCsvExporter {
                  void configure(JasperPrint print) {
                      setParameter(JRExporterParameter.JASPER_PRINT, print);
                      this.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
                  }
              }
              """
          )
        );
    }
}
