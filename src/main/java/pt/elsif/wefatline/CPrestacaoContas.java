/*
 * Serializable container of summary totals. It holds a list per movement type, a list of client
 * counts, and TotaisIva, TotaisProd and TotaisPagaComo maps keyed by string, with entries kept in
 * insertion order. The nested classes are inner, non-static classes, so each instance must be
 * created from an existing CPrestacaoContas, as in outer.new CResIva(). Serializing one of them
 * also writes its enclosing object. All fields start as empty strings, zeros or empty collections.
 */
package pt.elsif.wefatline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CPrestacaoContas implements Serializable
{
    /**
     * A fixed serialVersionUID lets stored or transmitted objects still deserialize after
     * compatible class changes; changing the value makes older data unreadable.
     */
    private static final long serialVersionUID = -2773734244080489262L;
    public ArrayList<CTotTiposMov> TotaisTipoMov;
    public ArrayList<CCountClientes> TotaisClientes;
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order in which keys were first
     * added.
     */
    public LinkedHashMap<String, CResIva> TotaisIva;
    public LinkedHashMap<String, CResProd> TotaisProd;
    public LinkedHashMap<String, CResPagaComo> TotaisPagaComo;

    public CPrestacaoContas()
    {
        TotaisTipoMov = new ArrayList<>();
        TotaisClientes = new ArrayList<>();
        TotaisIva = new LinkedHashMap<>();
        TotaisProd = new LinkedHashMap<>();
        TotaisPagaComo = new LinkedHashMap<>();
    }

    /**
     * As an inner class, it holds a hidden reference to its CPrestacaoContas, so serializing it
     * requires the outer class to stay Serializable.
     */
    public class CTotTiposMov implements Serializable
    {
        private static final long serialVersionUID = 8771525133460003181L;

        public String TipoMov;
        public String TipoMovDesc;
        public int Contagem;
        public String NumeroIni;
        public String NumeroFim;
        public String Afecta;
        public String Modulo;
        public double TotalMov;

        public CTotTiposMov()
        {
            TipoMov = "";
            TipoMovDesc = "";
            Contagem = 0;
            NumeroIni = "";
            NumeroFim = "";
            Afecta = "";
            Modulo = "";
            TotalMov = 0;
        }
    }

    public class CCountClientes implements Serializable
    {
        private static final long serialVersionUID = 7765163570916651893L;

        public String Chave;
        public String ItemDesc;
        public String ItemDescAbrev;
        public int Count;

        public CCountClientes()
        {
            Chave = "";
            ItemDesc = "";
            ItemDescAbrev = "";
            Count = 0;
        }
    }

    public class CResIva implements Serializable
    {
        private static final long serialVersionUID = -5574748265576493091L;
        public String Codigo;
        public String Descricao;
        public double Taxa;
        public double Incidencia;
        public double Desconto;
        public double Valor;

        public CResIva()
        {
            Codigo = "";
            Descricao = "";
            Taxa = 0;
            Incidencia = 0;
            Desconto = 0;
            Valor = 0;
        }
    }

    public class CResProd implements Serializable
    {
        private static final long serialVersionUID = 2848107952953659005L;
        /**
         * Codigo and Descricao are package-private, unlike TiposMov, so only code in
         * pt.elsif.wefatline can read or set them.
         */
        String Codigo;
        String Descricao;
        /**
         * Totals for this product broken down by movement type, keyed by string and in insertion
         * order.
         */
        public LinkedHashMap<String, CResProdTipoMov> TiposMov;

        public CResProd()
        {
            TiposMov = new LinkedHashMap<>();
            Codigo = "";
            Descricao = "";
        }
    }

    /**
     * All data fields are package-private; only the constructor is public.
     */
    public class CResProdTipoMov implements Serializable
    {
        private static final long serialVersionUID = 7179887471124185582L;
        String Codigo;
        String Descricao;
        double ValorIliq;
        double TotalDesc;
        double ValIva;
        double Tot;

        public CResProdTipoMov()
        {
            Codigo = "";
            Descricao = "";
            ValorIliq = 0;
            TotalDesc = 0;
            ValIva = 0;
            Tot = 0;
        }
    }

    /**
     * Codigo, Descricao, Pag and Rec are package-private, so only code in this package can fill or
     * read them.
     */
    public class CResPagaComo implements Serializable
    {
        private static final long serialVersionUID = -8879410737042599485L;
        String Codigo;
        String Descricao;
        double Pag;
        double Rec;

        public CResPagaComo()
        {
            Codigo = "";
            Descricao = "";
            Pag = 0;
            Rec = 0;
        }
    }
}
