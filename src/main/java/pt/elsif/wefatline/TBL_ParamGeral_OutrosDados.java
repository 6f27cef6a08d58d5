/*
 * Plain holder for a set of general parameters, with no methods or logic: every field is
 * package-private, strings start empty and numbers start at zero, so a fresh instance has no null
 * fields.
 */
package pt.elsif.wefatline;

public class TBL_ParamGeral_OutrosDados
{
	int NumRegisto = 0;
	int OC50001_ObrigaAlteraPass = 0;
	int OC50001_TiposMovTemplate = 0;
	int OC50001_NaoAltDescricaoProduto = 0;
	int OC50001_NaoEliminaFtNc = 0;
	int OC50001_NaoLancaNegativoDoc = 0;
	int OC50001_NaoAltDescricaoProdutoDIV = 0;

	int D8632_NaoAltNumerador = 0;

	String DC1442015_Informacao = "";

	/**
	 * Related settings share a name prefix, such as ActualizaPrecosVenda with its Horario and
	 * UltAct strings, but nothing here ties the values together or checks them.
	 */
	int ActualizaPrecosVenda = 0;
	String ActualizaPrecosVendaHorario = "";
	String ActualizaPrecosVendaUltAct = "";
	String CriaProdutosIvaZona = "";
	int Pwd_CompMin = 0;
	int Pwd_NumMai = 0;
	int Pwd_NumMin = 0;
	int Pwd_NumNum = 0;
	int Pwd_NumEsp = 0;
	int Pwd_Expira = 0;
	int Pwd_ExpiraObriga = 0;
	String Pwd_SegurancaZip = "";
	String Hsh_SegurancaZip = "";
	int ClassificaRGPD = 0;
	String AdiantamentoProduto = "";
	int AdiantamentoGeraObserva = 0;
	int QRCode_PermiteMovSemCodigoValida = 0;
	int QRCode_GeraSemCodValida = 0;
	String QRCode_AnoIniValidaSeries = "";
	String QRCode_AnoIniQRCode = "";
	String ATCUD_WebSubUtilizador = "";
	String ATCUD_WebPassword = "";
	int ATCUD_WebTimeout = 0;
	int CtrlDocsATC = 0;
	int CtrlAnoATCUD = 0;
	String Consigna_Tipos = "";
	String Consigna_TiposDev = "";
	String Consigna_Util = "";
	int Consigna_DiasAlert = 0;
	int Consigna_DiasAlertGC = 0;
	int PermiteVariasTRA_ArmOrig = 0;
	String PrecoAplicadoTRA = "";
}
