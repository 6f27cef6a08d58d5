/*
 * Carries several results back from one call: values of each primitive type, a message, a file
 * name, three spare doubles and a printer list. The constructor sets every field to zero or an
 * empty string, and leaves the list null.
 */
package pt.elsif.wefatline;

import java.util.ArrayList;

public class RetDiversos {
	public boolean boolResult;
	public String retMsg;
	public double dblResult;
	public String strResult;
	public int intResult;
	public int exp_;
	public String retFileName;
	
	public double d1;
	public double d2;
	public double d3;
	public ArrayList<RetServerPrinters> retServerPrinters;
	
	public RetDiversos()
	{
        boolResult = false;
        retMsg = "";
        dblResult = 0;
        strResult = "";
        intResult = 0;
        exp_ = 0;
        retFileName = "";
        d1 = 0; d2 = 0; d3 = 0;
        retServerPrinters = null;
	}

	
}
