/*
 * One printer name with an int default flag, as listed in RetDiversos.
 */
package pt.elsif.wefatline;

public class RetServerPrinters {
	public String printerName;
	public int isDefault;

}
