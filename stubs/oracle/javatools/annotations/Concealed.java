// Stand-in for the host framework's annotation: a marker, nothing more.
package oracle.javatools.annotations;

/**
 * Marks a type or member as internal, though public.
 */
public @interface Concealed {
}
