// Stand-in for the host framework's REST operation types.
package oracle.adf.internal.model.rest.core.common;

/**
 * What a ResourceLifecycleProcessor does with the resource a ResourceContext names.
 */
public enum OperationType {
    CREATION,
    UPDATE,
    REPLACEMENT,
    DELETION,
    REPRESENTATION
}
