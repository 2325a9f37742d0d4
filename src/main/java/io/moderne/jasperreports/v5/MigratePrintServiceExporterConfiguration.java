/*
 * Merges consecutive-or-scattered `setParameter` calls that set the four supported
 * `JRPrintServiceExporterParameter` constants on one exporter into one
 * `SimplePrintServiceExporterConfiguration` variable, plus one setter per call and a
 * `setConfiguration` call on the exporter. Each block is rewritten after its nested blocks. Only
 * the block's own top-level statements are collected, grouped by the receiver variable's simple
 * name. Within each group, the first call is replaced by the declaration and the setters follow
 * it. The last call becomes `setConfiguration`, or for a single-call group that call is appended
 * after the setter, and any calls in between are deleted. Imports are adjusted once per block that
 * had matches.
 */
package io.moderne.jasperreports.v5;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.VariableNameUtils;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrates JasperReports PRINT_SERVICE parameters to SimplePrintServiceExporterConfiguration.
 * <p>
 * This recipe handles consolidation of multiple JRPrintServiceExporterParameter setParameter()
 * calls into a single SimplePrintServiceExporterConfiguration instance.
 * <p>
 * Example:
 * <pre>
 * // Before
 * JRPrinterExporter exporter = new JRPrinterExporter();
 * exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, attributeSet);
 * exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, true);
 * exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, true);
 * exporter.exportReport();
 *
 * // After
 * JRPrinterExporter exporter = new JRPrinterExporter();
 * SimplePrintServiceExporterConfiguration printServiceConfiguration = new SimplePrintServiceExporterConfiguration();
 * printServiceConfiguration.setPrintRequestAttributeSet(attributeSet);
 * printServiceConfiguration.setDisplayPageDialog(true);
 * printServiceConfiguration.setDisplayPrintDialog(true);
 * exporter.setConfiguration(printServiceConfiguration);
 * exporter.exportReport();
 * </pre>
 */
@EqualsAndHashCode(callSuper = false)
public class MigratePrintServiceExporterConfiguration extends Recipe {

    private static final String PRINT_SERVICE_EXPORTER_PARAMETER = "net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter";
    private static final String SIMPLE_CONFIG = "net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration";

    /**
     * Same matcher as the exporter-parameter recipe. With `true`, calls on any `JRExporter`
     * implementation match.
     */
    private static final MethodMatcher SET_PARAMETER = new MethodMatcher(
            "net.sf.jasperreports.engine.JRExporter setParameter(" +
            "net.sf.jasperreports.engine.JRExporterParameter, java.lang.Object)", true);

    @Getter
    final String displayName = "Migrate JRPrintServiceExporterParameter to SimplePrintServiceExporterConfiguration";

    @Getter
    final String description = "Migrates `JRPrintServiceExporterParameter` setParameter calls to use " +
                              "`SimplePrintServiceExporterConfiguration`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor runs only on source files that reference the
        // `JRPrintServiceExporterParameter` type.
        return Preconditions.check(new UsesType<>(PRINT_SERVICE_EXPORTER_PARAMETER, false),
                new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                // Calls `super` first so inner blocks are already rewritten before this block's
                // own statements are grouped.
                J.Block b = super.visitBlock(block, ctx);

                // `LinkedHashMap` keeps groups in the order their exporters first appear, so
                // configurations are created in source order. Keys are exporter variable names.
                Map<String, List<ParameterCall>> grouped = new LinkedHashMap<>();

                // Only direct statements of this block are examined; calls inside expressions or
                // nested statements are handled when their own block is visited.
                for (Statement stmt : b.getStatements()) {
                    if (stmt instanceof J.MethodInvocation) {
                        ParameterCall pc = extractPrintServiceParameter((J.MethodInvocation) stmt);
                        if (pc != null) {
                            // Calls for the same exporter need not be adjacent; statements between
                            // them keep their place.
                            grouped.computeIfAbsent(pc.exporterName, k -> new ArrayList<>()).add(pc);
                        }
                    }
                }

                // Nothing to migrate, so the block is returned without touching imports.
                if (grouped.isEmpty()) {
                    return b;
                }

                for (Map.Entry<String, List<ParameterCall>> entry : grouped.entrySet()) {
                    List<ParameterCall> params = entry.getValue();
                    ParameterCall first = params.get(0);

                    // Replace the first method call with the configuration variable, named
                    // printServiceConfiguration unless that name is taken in scope, as by an
                    // earlier exporter's configuration in this block
                    String configName = VariableNameUtils.generateVariableName("printServiceConfiguration",
                            new Cursor(getCursor(), b), VariableNameUtils.GenerationStrategy.INCREMENT_NUMBER);
                    // The visitor's own cursor still points at the original block, so a new cursor
                    // over the current `b` is used for each template. The first call's statement
                    // is replaced by the declaration.
                    b = JavaTemplate.builder("SimplePrintServiceExporterConfiguration " + configName + " = new SimplePrintServiceExporterConfiguration()")
                            .imports(SIMPLE_CONFIG)
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "jasperreports-5"))
                            .build()
                            .apply(new Cursor(getCursor(), b), first.method.getCoordinates().replace());

                    // The generated name was unused in scope, so the first declaration with that
                    // name is the one just inserted. An `IllegalStateException` is thrown if it is
                    // not found.
                    J.VariableDeclarations configDecl = findConfigDeclaration(b, configName);
                    J.Identifier configId = configDecl.getVariables().get(0).getName();

                    // Add setter calls after the variable declaration
                    for (int i = params.size() - 1; i >= 0; i--) {
                        ParameterCall p = params.get(i);
                        String setterName = getSetterName(p.parameterName);
                        // `extractPrintServiceParameter` keeps only calls that have a setter, so
                        // this holds for every collected call.
                        if (setterName != null) {
                            b = JavaTemplate.builder("#{any(" + SIMPLE_CONFIG + ")}." + setterName + "(#{any()})")
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .classpathFromResources(ctx, "jasperreports-5"))
                                    .build()
                                    .apply(new Cursor(getCursor(), b), configDecl.getCoordinates().after(), configId, unwrapBoolean(p.value));
                        }
                    }

                    // Set the configuration on the exporter: after the last setter for a single call,
                    // otherwise in place of the last method call
                    ParameterCall last = params.get(params.size() - 1);
                    // With one call, the first and last calls are the same statement, which is
                    // already replaced by the declaration. `setConfiguration` is therefore
                    // inserted after the single setter, giving decl;
                    // `config.setDisplayPageDialog(x)`; `exporter.setConfiguration(config)`.
                    if (params.size() == 1) {
                        Statement lastSetter = findLastConfigMethodCall(b, configName);
                        b = JavaTemplate.builder("#{any()}.setConfiguration(#{any(" + SIMPLE_CONFIG + ")})")
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jasperreports-5"))
                                .build()
                                .apply(new Cursor(getCursor(), b), lastSetter.getCoordinates().after(), first.method.getSelect(), configId);
                    } else {
                        // The last call is replaced in place, so the configuration is applied
                        // where the last parameter was set. The receiver expression is taken from
                        // the first call.
                        b = JavaTemplate.builder("#{any()}.setConfiguration(#{any(" + SIMPLE_CONFIG + ")})")
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "jasperreports-5"))
                                .build()
                                .apply(new Cursor(getCursor(), b), last.method.getCoordinates().replace(), first.method.getSelect(), configId);
                    }

                    // Indices 1 to size-2 are the middle calls; the first and last are already
                    // replaced. With two calls the set stays empty.
                    Set<J.MethodInvocation> toRemove = new HashSet<>();
                    for (int i = 1; i < params.size() - 1; i++) {
                        toRemove.add(params.get(i).method);
                    }

                    if (!toRemove.isEmpty()) {
                        // `ListUtils.flatMap` drops any element mapped to null, which removes the
                        // middle calls.
                        b = b.withStatements(ListUtils.flatMap(b.getStatements(), candidate -> {
                            if (toRemove.contains(candidate)) {
                                return null;
                            }
                            return candidate;
                        }));
                    }
                }

                // Runs once per block with matches; the old import goes only if nothing still
                // references it.
                maybeRemoveImport(PRINT_SERVICE_EXPORTER_PARAMETER);
                maybeAddImport(SIMPLE_CONFIG);

                return b;
            }

            private @Nullable ParameterCall extractPrintServiceParameter(J.MethodInvocation method) {
                // Returns null for non-matching calls and calls without a receiver. Null callers
                // are not grouped.
                if (!SET_PARAMETER.matches(method) || method.getSelect() == null) {
                    return null;
                }

                Expression parameterExpr = method.getArguments().get(0);
                String parameterName = null;

                // A qualified constant counts only when its qualifier is the bare identifier
                // `JRPrintServiceExporterParameter`. A fully qualified qualifier is itself a field
                // access, so it is not accepted.
                if (parameterExpr instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) parameterExpr;
                    if (fa.getTarget() instanceof J.Identifier &&
                        "JRPrintServiceExporterParameter".equals(((J.Identifier) fa.getTarget()).getSimpleName())) {
                        parameterName = fa.getSimpleName();
                    }
                } else if (parameterExpr instanceof J.Identifier) {
                    // A bare identifier, such as a static import, is accepted only if type
                    // attribution shows its owner is the parameter class; without field type
                    // information it is skipped.
                    J.Identifier id = (J.Identifier) parameterExpr;
                    if (id.getFieldType() != null && id.getFieldType().getOwner() != null) {
                        JavaType.FullyQualified owner = TypeUtils.asFullyQualified(id.getFieldType().getOwner());
                        if (owner != null && PRINT_SERVICE_EXPORTER_PARAMETER.equals(owner.getFullyQualifiedName())) {
                            parameterName = id.getSimpleName();
                        }
                    }
                }

                if (parameterName == null) {
                    return null;
                }

                // Only the four constants with a setter are collected; calls with any other
                // constant are left unchanged.
                String setterName = getSetterName(parameterName);

                if (setterName == null) {
                    return null;
                }

                // The grouping key is the receiver's variable name, so receivers like
                // `this.exporter` or `getExporter()` are not migrated.
                if (!(method.getSelect() instanceof J.Identifier)) {
                    return null;
                }

                // Stores the exporter name, constant name, value argument and the original
                // invocation. The invocation serves as the replace location and as the key for
                // removal.
                return new ParameterCall(
                        ((J.Identifier) method.getSelect()).getSimpleName(),
                        parameterName,
                        method.getArguments().get(1),
                        method
                );
            }

            // Maps a constant name to the matching configuration setter, and returns null for any
            // other name.
            private @Nullable String getSetterName(String parameterName) {
                switch (parameterName) {
                    case "PRINT_REQUEST_ATTRIBUTE_SET":
                        return "setPrintRequestAttributeSet";
                    case "PRINT_SERVICE_ATTRIBUTE_SET":
                        return "setPrintServiceAttributeSet";
                    case "DISPLAY_PAGE_DIALOG":
                        return "setDisplayPageDialog";
                    case "DISPLAY_PRINT_DIALOG":
                        return "setDisplayPrintDialog";
                    default:
                        return null;
                }
            }

            // Returns the first declaration in the block whose first variable is named configName.
            private J.VariableDeclarations findConfigDeclaration(J.Block block, String configName) {
                // Only top-level statements of the block are searched, which is where the
                // declaration was inserted.
                for (Statement stmt : block.getStatements()) {
                    if (stmt instanceof J.VariableDeclarations) {
                        J.VariableDeclarations vd = (J.VariableDeclarations) stmt;
                        if (!vd.getVariables().isEmpty() && configName.equals(vd.getVariables().get(0).getSimpleName())) {
                            return vd;
                        }
                    }
                }
                throw new IllegalStateException("Config declaration not found");
            }

            // Returns the last statement that calls a method on configName. Throws if there is none.
            private Statement findLastConfigMethodCall(J.Block block, String configName) {
                Statement last = null;
                // Keeps overwriting `last`, so the result is the latest such statement in the
                // block; for a single-call group, that is the setter just inserted.
                for (Statement stmt : block.getStatements()) {
                    if (stmt instanceof J.MethodInvocation) {
                        J.MethodInvocation mi = (J.MethodInvocation) stmt;
                        if (mi.getSelect() instanceof J.Identifier &&
                            configName.equals(((J.Identifier) mi.getSelect()).getSimpleName())) {
                            last = stmt;
                        }
                    }
                }
                if (last == null) {
                    throw new IllegalStateException("Config method call not found");
                }
                return last;
            }

            // Turns `Boolean.TRUE` or `Boolean.FALSE` (qualifier written exactly as `Boolean`)
            // into a primitive `true`/`false` literal. The value keeps its id, prefix and markers
            // so spacing is preserved. Any other expression, including `Boolean.valueOf(x)` or a
            // variable, is returned unchanged.
            private Expression unwrapBoolean(Expression value) {
                if (value instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) value;
                    if (fa.getTarget() instanceof J.Identifier &&
                        "Boolean".equals(((J.Identifier) fa.getTarget()).getSimpleName())) {
                        if ("TRUE".equals(fa.getSimpleName())) {
                            return new J.Literal(value.getId(), value.getPrefix(), value.getMarkers(),
                                    true, "true", null, JavaType.Primitive.Boolean);
                        } else if ("FALSE".equals(fa.getSimpleName())) {
                            return new J.Literal(value.getId(), value.getPrefix(), value.getMarkers(),
                                    false, "false", null, JavaType.Primitive.Boolean);
                        }
                    }
                }
                return value;
            }
        });
    }

    /**
     * One collected `setParameter` call. It is created only by `extractPrintServiceParameter` and
     * its fields are never null.
     */
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    private static class ParameterCall {
        final String exporterName;
        final String parameterName;
        final Expression value;
        final J.MethodInvocation method;
    }
}
