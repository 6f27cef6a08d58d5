/*
 * Plain data holder for a document's transport details. Tipo, Numero and Ano identify the
 * document, followed by the third party and CliFor, the dispatch mode, start and end dates and
 * times, reception and delivery dates, and two matching address blocks prefixed Carga_ and
 * Descarga_. Every field is a public String, including dates and times, and the constructor sets
 * each one to empty so no reader sees null.
 */
package pt.elsif.wefatline;

public class CDadosTransporte
{
    public CDadosTransporte()
    {
        Tipo = "";
        Numero = "";
        Ano = "";
        Terceiro = "";
        CliFor = "";
        ModoExpedicao = "";
        Data_Inicio = "";
        Hora_Inicio = "";
        Data_Fim = "";
        Hora_Fim = "";

        // Dates and times are plain strings, so no format or range is checked here.
        Data_Recepcao = "";
        Data_Entrega = "";

        // The Carga_ and Descarga_ blocks hold the same eleven fields in the same order; keep them
        // aligned when adding or removing one.
        Carga_Armazem = "";
        Carga_EntregaID = "";
        Carga_ArmazemDescricao = "";
        Carga_Localizacao = "";
        Carga_CodPostal = "";
        Carga_Rua = "";
        Carga_Policia = "";
        Carga_Morada = "";
        Carga_Localidade = "";
        Carga_Distrito = "";
        Carga_Pais = "";

        Descarga_Armazem = "";
        Descarga_EntregaID = "";
        Descarga_ArmazemDescricao = "";
        Descarga_Localizacao = "";
        Descarga_CodPostal = "";
        Descarga_Rua = "";
        Descarga_Policia = "";
        Descarga_Morada = "";
        Descarga_Localidade = "";
        Descarga_Distrito = "";
        Descarga_Pais = "";
    }

    public String Tipo;
    public String Numero;
    public String Ano;
    public String Terceiro;
    public String CliFor;
    public String ModoExpedicao;
    public String Data_Inicio;
    public String Hora_Inicio;
    public String Data_Fim;
    public String Hora_Fim;

    public String Data_Recepcao;
    public String Data_Entrega;

    public String Carga_Armazem;
    public String Carga_EntregaID;
    public String Carga_ArmazemDescricao;
    public String Carga_Localizacao;
    public String Carga_CodPostal;
    public String Carga_Rua;
    public String Carga_Policia;
    public String Carga_Morada;
    public String Carga_Localidade;
    public String Carga_Distrito;
    public String Carga_Pais;

    public String Descarga_Armazem;
    public String Descarga_EntregaID;
    public String Descarga_ArmazemDescricao;
    public String Descarga_Localizacao;
    public String Descarga_CodPostal;
    public String Descarga_Rua;
    public String Descarga_Policia;
    public String Descarga_Morada;
    public String Descarga_Localidade;
    public String Descarga_Distrito;
    public String Descarga_Pais;
}
