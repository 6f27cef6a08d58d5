/*
 * Plain holder for one access record's fields, defaulting to zero and empty strings.
 */
package pt.elsif.wefatline;

public class TBL_Acessos
{
	int NumRegisto=0;
	String Utilizador = "";
	String Chave = "";
	String Chave1 = "";
	String Form = "";
	String Caption = "";
	String Ctrl = "";
	String CtrlCap = "";
	int Value = 0;
	int CampoTMP = 0;
	int ConfPassa = 0;
}
