// Stand-in for the host framework's resource link.
package oracle.adf.internal.model.rest.core.domain;

/**
 * A link written in a resource's links element.
 */
public class Link {
    public static final String SELF_REL = "self";
}
