/*
 * Declares an empty class with no fields or methods.
 */
package pt.elsif.wefatline;

public class frmFtTouch_DlgSelTipoConsulta{
	
}
