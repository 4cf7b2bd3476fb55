// Stand-in for the host framework's transaction settings: it holds nothing.
package oracle.adf.model.dcframe;

/**
 * Settings for a transaction begun on a DataControlFrame.
 */
public class TransactionProperties {
}
