// Stand-in for the host framework's annotation: a marker, nothing more.
package oracle.javatools.annotations;

/**
 * Marks a package or type as part of the public surface.
 */
public @interface Exported {
}
