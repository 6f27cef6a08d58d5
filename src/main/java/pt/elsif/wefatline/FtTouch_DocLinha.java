/*
 * One line of the open document as read back from the service: the parse calls fill it from the
 * "DocAberto" section of a response, and getTotalLinha adds up its amounts.
 */
package pt.elsif.wefatline;

import java.io.Serializable;

public class FtTouch_DocLinha implements Serializable {
	private static final long serialVersionUID = -7694854926768634929L;

	public int NumRegisto = 0;
	public String Identifica = "";
	public String Codigo = "";
	public String Descricao = "";
	public double QuantNormal = 0;
	public double PrecoAplicado = 0;
	public double ValorIliq = 0;
	public double ValorIva = 0;
	public double TotalDesconto = 0;
	public double OutImpComIva = 0;
	public double OutImpComIva_Iva = 0;
	public double OutImpSemIva = 0;
	public String ObsLinha = "";
	public String Data = "";
	public String Armazem = "";
	public String ImgFileName = "";
	/**
	 * Defaults to true; FtTouch_SetSelFecha sends the line's current value converted with
	 * Funcoes.int_BoolToInt.
	 */
	public boolean SelecFecha = true;

	public FtTouch_DocLinha() { }
	
	public double getTotalLinha() {
		// Subtracts the discount from the net value and adds the stored tax amounts without
		// recomputing them, e.g. ValorIliq 100, TotalDesconto 10, ValorIva 20.70 and the other
		// taxes 0 give 110.70.
		return ValorIliq - TotalDesconto + ValorIva + OutImpComIva + OutImpComIva_Iva + OutImpSemIva;
	}
}
