/**
 * Package for bulk XML import and export run through REST resource processing.
 */
@Exported
package oracle.adf.model.dataservice;

import oracle.javatools.annotations.Exported;
