/*
 * Serializable holder for one Matricula text value, empty by default.
 */
package pt.elsif.wefatline;

import java.io.Serializable;

@SuppressWarnings("serial")

public class TBL_Matricula implements Serializable {

	String	Matricula = "";
	
	private TBL_Matricula  thisInstance;

}
