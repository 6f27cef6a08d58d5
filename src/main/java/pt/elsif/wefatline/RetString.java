package pt.elsif.wefatline;

/** The result of ServiceConnect.WeFatLine_GetIntFieldValue: the number that the query gives. */
public class RetString {
	public int intResult;

	public RetString()
	{
		intResult = 0;
	}
}
