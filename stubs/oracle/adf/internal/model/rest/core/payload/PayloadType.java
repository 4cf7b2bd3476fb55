// Stand-in for the host framework's payload formats.
package oracle.adf.internal.model.rest.core.payload;

/**
 * The format of a request or response payload.
 */
public enum PayloadType {
    XML
}
