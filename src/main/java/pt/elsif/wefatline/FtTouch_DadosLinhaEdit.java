/*
 * Holds the values of one document line while it is being edited: its quantities, prices,
 * discounts, tax, lot, return and product-variant data, plus Enabled/Locked flags paired with many
 * of them. Its fields are public and mutable, and each starts at its declared default.
 * FtTouch_GravaLinha reads most of them to build its save request, sending MarcaPreco and
 * MarcaDesconto as ints and Precario as a string.
 */
package pt.elsif.wefatline;

import java.io.Serializable;

public class FtTouch_DadosLinhaEdit implements Serializable {
    /**
     * A fixed serialVersionUID keeps instances serialized before a change to this class readable
     * afterwards, as long as the value stays the same; changing it makes Java reject older
     * serialized data with InvalidClassException.
     */
    private static final long serialVersionUID = 7701773131379101003L;

    public String OutUnicod = "";
    /**
     * Defaults to 1 rather than 0, so a line whose value is never set still sends a quantity of
     * one unit to the save call.
     */
    public double OutUniQuant = 1;
    public boolean TemComposicao = false;
    public int Diversos = 0;
    public String Descricao = "";
    public boolean Descricao_Locked = false;
    public boolean Descricao_Enabled = false;
    public double Preco = 0;
    public double PCusto = 0;
    public double PCompra = 0;
    public double Quant = 0;
    public boolean QuantEnabled = false;
    public double Desc1 = 0;
    public double Desc2 = 0;
    public double Desc3 = 0;
    public String IvaTab = "";
    public boolean IvaTabEnabled = false;
    public double IvaTaxa = 0;
    public int IvaInc = 0;
    public int EntraLote = 0;
    public String ObsLinha = "";
    public boolean ObsLinhaEnabled = false;
    public String Localizacao = "";
    public boolean MarcaPreco = false;
    public boolean MarcaDesconto = false;
    public boolean MarcaPrecoEnabled = false;
    public boolean MarcaDescontoEnabled = false;

    public boolean PrecoEnabled = false;
    public boolean Desc1Enabled = false;
    public boolean Desc2Enabled = false;
    public boolean Desc3Enabled = false;

    public double ExistenciaArmLoc = 0;
    public double ExistenciaTot = 0;
    public String PromoPrecoValor = "";
    public String PromoCaption = "";
    /**
     * Kept as an int here, but FtTouch_GravaLinha converts it with String.valueOf before sending,
     * so 3 goes out as "3".
     */
    public int Precario = 0;
    public String Vendedor = "";
    public boolean VendedorEnabled = false;

    public String Unidade = "";
    public boolean UnidadeEnabled = false;
    public String SaftSerialNumber = "";
    public String Udi = "";
    /**
     * This field and the dimension and QuantConvert fields below default to 1, so an unedited line
     * sends 1 for each of them to the save call.
     */
    public double Paletes = 1;
    public double Pecas = 1;
    public double Cub_Comprimento = 1;
    public double Cub_Altura = 1;
    public double Cub_Largura = 1;
    public double Cub_Quant = 1;
    public double QuantConvert = 1;
    public String Lote = "";
    public String LoteDataValidade = "";
    public String LoteDataFabrico = "";
    public String TipoDevolve = "";
    public String NumDevolve = "";
    public String AnoDevolve = "";
    public String Saft_Reason = "";
    public String ListaComposicao = "";
    public int Act_Precos_Lote = 0;
    public String Estacao = "";
    public String Sexo = "";
    public String Referencia = "";
    public String Modelo = "";
    public String Cor = "";
    public String Tamanho = "";
    public String Comprimento = "";
    public String Fornecedor = "";
    public String FitoFarmaceutico_Aplicador = "";
    public String Medida = "";
    /**
     * Unlike the dimension fields above, Factor defaults to 0 and is sent unchanged next to
     * Medida.
     */
    public double Factor = 0;
    /**
     * An int here, while FtTouch_DocLinha stores SelecFecha as a boolean.
     */
    public int SelecFecha = 1;
    public boolean TemDescProQuant = false;
    public int Especial = 0;
	
    /**
     * The no-argument constructor leaves every field at the default declared above.
     */
    public FtTouch_DadosLinhaEdit() {}
	
}
