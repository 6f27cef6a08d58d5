/*
 * Plain container for a fuller customer record than TBL_Clientes. It has only public fields and no
 * methods, so code anywhere can fill and read it directly, and every field starts empty or zero
 * except DataSys.
 */
package pt.elsif.wefatline;

import java.util.Date;

@SuppressWarnings("serial")

public class TBL_ClientesComp {

    /**
     * Declared as double here, while TBL_Clientes uses int for the field of the same name.
     */
    public double NumRegisto = 0;
    public String Codigo = "";
    public String Descricao = "";
    public String Situacao = "";
    public String Grupo = "";
    public String Familia = "";
    public String Subfamilia = "";
    public String Diversos = "";
    public String Deferencia = "";
    public String Morada = "";

    public String Local = "";

    public String CodPost = "";

    public String Contribuinte = "";
    public String Telefone = "";
    public String Fax = "";

    public String PrecoStock = "";
    public String Vendedor = "";
    public double LimiteCredito = 0;
    public double CondPag = 0;

    public double Desconto1 = 0;
    public double Desconto2 = 0;
    public double Desconto3 = 0;

    public String Email = "";
    public String Site = "";

    public String TipoCli = "";

    public String Observa = "";
    public String Utilizador = "";
    public int CliVendedor = 0;
    public String Vendedores = "";
    public int ConfPassa = 0;
    public String PagaComo = "";
    public String CriadoPeloUtilizador = "";
    public int ClienteIRS = 0;
    public String Telemovel = "";
    public String Impostos = "";
    public int RecebePorEMail = 0;
    public String Cobrador = "";

    public String DescricaoOutra = "";

    public int Template = 0;
    public String TemplateDescricao = "";

    public String Policia = "";
    public String Rua = "";

    public String Distrito = "";
    public String Contacto = "";
    public String Pais = "";
    public double DescontoPP = 0;
    /**
     * DataCriacao, like DataNascimento, is kept as a string, whereas DataSys is a java.util.Date.
     */
    public String DataCriacao = "";

    public double DescontoFinanceiroPerc = 0;

    public double TaxaAgravamento = 0;

    public String DescontoTabelado = "";
    public int AutoFacturacao = 0;
    public String DataNascimento = "";
    public int RecebePorEMailPDF = 0;
    public int SujeitoPassivo = 0;
    public String TipoRetencao = "";
    public String MotivoRetencao = "";
    /**
     * Has no initializer, so it stays null until assigned. IVACaixa and RGPD below have no
     * initializer either and start at 0 by Java default.
     */
    public Date DataSys;
	public int IVACaixa;
	public int RGPD;

}
