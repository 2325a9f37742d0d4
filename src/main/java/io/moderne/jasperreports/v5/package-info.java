/**
 * Makes JSpecify non-null the default for this package's types.
 */
@NullMarked
package io.moderne.jasperreports.v5;

import org.jspecify.annotations.NullMarked;
