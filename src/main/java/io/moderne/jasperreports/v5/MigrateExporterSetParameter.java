/*
 * Rewrites each `setParameter(JRExporterParameter, Object)` call made on an exporter receiver.
 * Input and output parameters become `setExporterInput` or `setExporterOutput` calls, with the old
 * value passed to a `Simple*` wrapper, and `IS_USING_IMAGES_TO_ALIGN` calls are deleted. A
 * precondition skips source files with no matching call. For every other invocation, the visitor
 * reads the parameter's simple name from the first argument and chooses a template by that name.
 * It then drops the old constant imports once they are unused and adds the wrapper's import. Calls
 * with an unlisted name are kept but still visited; calls whose first argument is neither an
 * identifier nor a field access are kept and their arguments are not visited.
 */
package io.moderne.jasperreports.v5;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Migrates JasperReports exporter setParameter() calls to the new API using
 * setExporterInput() and setExporterOutput().
 * <p>
 * This recipe handles these deprecated parameters:
 * <ul>
 *   <li>JASPER_PRINT, JASPER_PRINT_LIST, INPUT_STREAM → setExporterInput()</li>
 *   <li>OUTPUT_STREAM, OUTPUT_FILE_NAME, OUTPUT_FILE, CHARACTER_OUTPUT → setExporterOutput()</li>
 *   <li>OUTPUT_WRITER → setExporterOutput()</li>
 *   <li>IS_USING_IMAGES_TO_ALIGN → the call is removed</li>
 * </ul>
 *
 * Example:
 * <pre>
 * // Before
 * JRCsvExporter exporter = new JRCsvExporter();
 * exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrintList);
 * exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
 *
 * // After
 * JRCsvExporter exporter = new JRCsvExporter();
 * exporter.setExporterInput(new SimpleExporterInput(jasperPrintList));
 * exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));
 * </pre>
 */
@EqualsAndHashCode(callSuper = false)
public class MigrateExporterSetParameter extends Recipe {

    /**
     * Fully qualified wrapper class names, each used both to add the import and to let the
     * template resolve the wrapper by its simple name.
     */
    private static final String JASPERREPORTS_EXPORT_SIMPLE_EXPORTER_INPUT = "net.sf.jasperreports.export.SimpleExporterInput";
    private static final String JASPERREPORTS_EXPORT_SIMPLE_OUTPUT_STREAM_EXPORTER_OUTPUT = "net.sf.jasperreports.export.SimpleOutputStreamExporterOutput";
    private static final String JASPERREPORTS_EXPORT_SIMPLE_WRITER_EXPORTER_OUTPUT = "net.sf.jasperreports.export.SimpleWriterExporterOutput";

    /**
     * The `true` flag makes the matcher also accept overrides, so calls typed against any exporter
     * class implementing `JRExporter` match.
     */
    private static final MethodMatcher SET_PARAMETER = new MethodMatcher(
            "net.sf.jasperreports.engine.JRExporter setParameter(" +
            "net.sf.jasperreports.engine.JRExporterParameter, java.lang.Object)", true);

    @Getter
    final String displayName = "Migrate JasperReports exporter setParameter to new API";

    @Getter
    final String description = "Migrates deprecated `setParameter` calls on JasperReports exporters to the new API using " +
                              "`setExporterInput` and `setExporterOutput`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // `UsesMethod` lets the visitor run only on source files that contain at least one
        // matching call.
        return Preconditions.check(new UsesMethod<>(SET_PARAMETER), new JavaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                Expression select = method.getSelect();
                // The templates need a receiver to substitute, so unqualified calls such as
                // `setParameter(...)` inside an exporter subclass are skipped.
                if (select != null && SET_PARAMETER.matches(method)) {
                    Expression parameterExpr = method.getArguments().get(0);
                    String parameterName;

                    // Only the simple name is read and the declaring class is not checked.
                    // `JRExporterParameter.OUTPUT_STREAM` (field access) and a statically imported
                    // `OUTPUT_STREAM` (identifier) both yield "OUTPUT_STREAM".
                    if (parameterExpr instanceof J.Identifier) {
                        parameterName = ((J.Identifier) parameterExpr).getSimpleName();
                    } else if (parameterExpr instanceof J.FieldAccess) {
                        parameterName = ((J.FieldAccess) parameterExpr).getSimpleName();
                    } else {
                        // Returns without visiting the children, so calls nested inside this
                        // call's arguments stay untouched.
                        return method;
                    }

                    Expression parameterValue = method.getArguments().get(1);

                    switch (parameterName) {
                        case "JASPER_PRINT":
                        case "JASPER_PRINT_LIST":
                        case "INPUT_STREAM":
                            // Any of the three constants could have been the one used, so all
                            // three static imports are offered for removal; `maybeRemoveImport`
                            // removes an import only once nothing references it.
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter.JASPER_PRINT");
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter.JASPER_PRINT_LIST");
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter.INPUT_STREAM");
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter");
                            maybeAddImport(JASPERREPORTS_EXPORT_SIMPLE_EXPORTER_INPUT);

                            // The first placeholder takes the receiver and the second takes the
                            // old value, and the whole invocation is replaced. For example,
                            // `exporter.setParameter(JRExporterParameter.JASPER_PRINT, print)`
                            // becomes `exporter.setExporterInput(new SimpleExporterInput(print))`.
                            // The parser uses the bundled jasperreports-5 classpath so the new
                            // code is type-attributed.
                            method = JavaTemplate.builder("#{any(net.sf.jasperreports.engine.JRExporter)}" +
                                            ".setExporterInput(new SimpleExporterInput(#{any()}))")
                                    .imports(JASPERREPORTS_EXPORT_SIMPLE_EXPORTER_INPUT)
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .classpathFromResources(ctx, "jasperreports-5"))
                                    .build()
                                    .apply(getCursor(), method.getCoordinates().replace(), select, parameterValue);
                            break;

                        // All four names, including `CHARACTER_OUTPUT`, map to
                        // `SimpleOutputStreamExporterOutput`, and the value is passed as is
                        // whatever its type (stream, file name or file).
                        case "OUTPUT_STREAM":
                        case "OUTPUT_FILE_NAME":
                        case "OUTPUT_FILE":
                        case "CHARACTER_OUTPUT":
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter.OUTPUT_STREAM");
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter.OUTPUT_FILE_NAME");
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter.OUTPUT_FILE");
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter.CHARACTER_OUTPUT");
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter");
                            maybeAddImport(JASPERREPORTS_EXPORT_SIMPLE_OUTPUT_STREAM_EXPORTER_OUTPUT);

                            method = JavaTemplate.builder("#{any(net.sf.jasperreports.engine.JRExporter)}" +
                                            ".setExporterOutput(new SimpleOutputStreamExporterOutput(#{any()}))")
                                    .imports(JASPERREPORTS_EXPORT_SIMPLE_OUTPUT_STREAM_EXPORTER_OUTPUT)
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .classpathFromResources(ctx, "jasperreports-5"))
                                    .build()
                                    .apply(getCursor(), method.getCoordinates().replace(), select, parameterValue);
                            break;

                        // A writer value gets `SimpleWriterExporterOutput` instead of the
                        // output-stream wrapper.
                        case "OUTPUT_WRITER":
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter.OUTPUT_WRITER");
                            maybeRemoveImport("net.sf.jasperreports.engine.JRExporterParameter");
                            maybeAddImport(JASPERREPORTS_EXPORT_SIMPLE_WRITER_EXPORTER_OUTPUT);

                            method = JavaTemplate.builder("#{any(net.sf.jasperreports.engine.JRExporter)}" +
                                            ".setExporterOutput(new SimpleWriterExporterOutput(#{any()}))")
                                    .imports(JASPERREPORTS_EXPORT_SIMPLE_WRITER_EXPORTER_OUTPUT)
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .classpathFromResources(ctx, "jasperreports-5"))
                                    .build()
                                    .apply(getCursor(), method.getCoordinates().replace(), select, parameterValue);
                            break;

                        // Returning null from the visitor deletes the whole call statement. Only
                        // the `JRHtmlExporterParameter` import is offered for removal here.
                        case "IS_USING_IMAGES_TO_ALIGN":
                            maybeRemoveImport("net.sf.jasperreports.engine.export.JRHtmlExporterParameter");
                            return null;
                    }
                    // Visits the rewritten (or unchanged) invocation, so matching calls nested in
                    // the value argument are also migrated.
                    return super.visitMethodInvocation(method, ctx);
                }
                // A call that does not match is visited too, so that calls nested in its arguments,
                // such as in a lambda, are migrated.
                return super.visitMethodInvocation(method, ctx);
            }
        });
    }
}
