/*
 * Plain data holder with only public mutable fields and no methods, so callers fill and read it
 * directly. Each number starts at 0 and each string at "" rather than null, so an unassigned field
 * can be read and compared without a null check.
 */
package pt.elsif.wefatline;

public class EncCli_VerProduto {
    /**
     * The defaults below stay until a caller assigns a value. Nothing in the class checks ranges
     * or keeps fields consistent with each other.
     */
    public int NumRegisto = 0;
    public String Produto = "";
    public String Descricao = "";
    public double Quantidade = 0;
    public double Preco = 0;
    public double UltPreco = 0;
    public String Observacoes_Terceiro = "";
    public String Localizacao = "";
    public double ExistGeral = 0;
    public double ExistArm = 0;
    public String IvaVendas = "";
    public double IvaVendasTaxa = 0;
    public int EntraLote = 0;
    /**
     * PVP1 to PVP7 are seven separate price fields. Each is paired by its digit with the optPVP
     * field of the same suffix below.
     */
    public double PVP1 = 0;
    public double PVP2 = 0;
    public double PVP3 = 0;
    public double PVP4 = 0;
    public double PVP5 = 0;
    public double PVP6 = 0;
    public double PVP7 = 0;
    /**
     * One int flag per PVP slot, matched by the digit in its name; all start at 0.
     */
    public int optPVP1 = 0;
    public int optPVP2 = 0;
    public int optPVP3 = 0;
    public int optPVP4 = 0;
    public int optPVP5 = 0;
    public int optPVP6 = 0;
    public int optPVP7 = 0;
    public int optPromo = 0;
    /**
     * The chkMarcaPreco and chkMarcaDescontos groups each hold three ints that all default to 0:
     * an enabled flag, a value and a visibility flag, coded as the comments beside them state.
     */
    public int chkMarcaPreco_E = 0;  // 0 - disable, 1 - enable
    public int chkMarcaPreco_Value = 0;
    public int chkMarcaPreco_Visible = 0;  // 0 - !visible , 1 - visible
    public int chkMarcaDescontos_E = 0;  // 0 - disable, 1 - enable
    public int chkMarcaDescontos_Value = 0;
    public int chkMarcaDescontos_Visible = 0;  // 0 - !visible , 1 - visible
    /**
     * Each field ending in _E is an enable flag using 0 for disabled and 1 for enabled, so every
     * one of them starts disabled.
     */
    public int evalQuantidade_E = 0;  // 0 - disable, 1 - enable
    public int evalPreco_E = 0;  // 0 - disable, 1 - enable
    public int evalDesconto1_E = 0;  // 0 - disable, 1 - enable
    public int evalDesconto2_E = 0;  // 0 - disable, 1 - enable
    public int evalDesconto3_E = 0;  // 0 - disable, 1 - enable
    public int txtUnidVend_E = 0;  // 0 - disable, 1 - enable
    public int txtObsLinha_E = 0;  // 0 - disable, 1 - enable
    public int txtVendedor_E = 0;  // 0 - disable, 1 - enable
    public int eselPreco_E = 0;  // 0 - disable, 1 - enable
    public String ObsLinha = "";
    public String Vendedor = "";
    public double D1 = 0;
    public double D2 = 0;
    public double D3 = 0;
    public int Promocao = 0;
    public String PromocaoCaption = "";
    public String Precario = "";
    public double PrecoComposicao = 0;
    /**
     * Both lblProduto flags use 0 for false and 1 for true, and both start false.
     */
    public int lblProduto_Locked = 0;  // 0 0 FALSE ; 1 1 TRUE
    public int lblProduto_Enabled = 0;  // 0 0 FALSE ; 1 1 TRUE
    public int Diversos = 0;
    public int txtIva_E = 0;  // 0 - disable, 1 - enable
    public String PromocaoPrecoValor = "";
    /**
     * The CB_ group mixes string, int and double fields. Dates such as CB_DataFabrico and
     * CB_DataValidade are held as plain strings, so no date format is checked here.
     */
    public int CB_Ref_Lot_654321 = 0;
    public String CB_Estacao = "";
    public String CB_Sexo = "";
    public String CB_Referencia = "";
    public String CB_Modelo = "";
    public String CB_Cor = "";
    public String CB_Tamanho = "";
    public String CB_Comprimento = "";
    public String CB_Fornece = "";
    public String CB_Lote = "";
    public String CB_DataFabrico = "";
    public String CB_DataValidade = "";
    public double CB_CodBarasQuant = 0;
    public String CB_Interatividade = "";
    public int CB_Precario = 0;
    public double CB_Preco = 0;
    public int Composicao = 0;
    public String OU_UltCod = "";
    public int MensagProPMC = 0;
    public double PRO_PMC = 0;
    /**
     * The three ChaveDev parts are all strings, including the number and the year, so callers must
     * convert them before any numeric use.
     */
    public String ChaveDev_Tipo = "";
    public String ChaveDev_Numero = "";
    public String ChaveDev_Ano = "";
    public String cliproval_Condicao = "";
    public double cliproval_Preco = 0;
    public double cliproval_Desc1 = 0;
    public double cliproval_Desc2 = 0;
    public double cliproval_Desc3 = 0;
    /**
     * The enc_alt_ group starts with an int flag and then mixes string and double fields, all at
     * their zero or empty defaults.
     */
    public int enc_alt_precofixo = 0;
    public String enc_alt_unidade = "";
    public String enc_alt_estacao = "";
    public String enc_alt_sexo = "";
    public String enc_alt_referencia = "";
    public String enc_alt_modelo = "";
    public String enc_alt_cor = "";
    public String enc_alt_tamanho = "";
    public String enc_alt_comprimento = "";
    public String enc_alt_fornece = "";
    public double enc_alt_quantconvert = 0;
    public double enc_alt_cub1 = 0;
    public double enc_alt_cub2 = 0;
    public double enc_alt_cub3 = 0;
    public double enc_alt_quantcub = 0;
    public double enc_alt_paletes = 0;
    public double enc_alt_pecas = 0;
    public String enc_alt_numobra = "";
    public String enc_alt_departamento = "";
}
