/*
 * Holds a single public string, strGuiaRef, empty until set.
 */
package pt.elsif.wefatline;

@SuppressWarnings("serial")

public class TBL_MovProGuias {

	public String strGuiaRef = "";

}
