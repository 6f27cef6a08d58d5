package pt.elsif.wefatline;

import android.content.Context;

/*
 * SQL builders for the printed documents and the calls that fetch their data from the server.
 */
public class ImprimeDocs {

    /**
     * Every fetch writes its result tables into this one DB3 file, so tables from different
     * documents share it.
     */
    private String mDbImprimeTransf = "DBImpDocs.db3";

    /**
     * These key the document in every query. They are embedded as quoted text, so a null field is
     * written as 'null'.
     */
    private String m_ano,m_tipo,m_numero;
    /**
     * Only the balance query filters on this. Left empty, it matches customer code ''.
     */
    String m_cliente="";
    Context m_ctx;

    /**
     * Returns one row per product line, with the header columns repeated on each row, ordered by
     * MovProduto.NumRegisto so lines print in entry order. The inner joins (postal code, movement
     * type, customer, VAT table, user) drop the whole document if any of those rows is absent.
     * Product lines join on Tipo, Numero and Data, not Ano.
     */
    private String getFaturaSQL(){
        String SQL="",SQLWhere="";

        // Starts with a line break because the Utilizador join before it has no trailing
        // separator.
        SQLWhere="\r\nWhere MovCliente.Tipo='" + quoteLiteral(m_tipo) + "' and MovCliente.Numero='" + quoteLiteral(m_numero) + "' and MovCliente.Ano='" + quoteLiteral(m_ano) + "'";

        // OutImpTotSIva is the document's tax total less its six incidences. For example, Imposto
        // 10 with incidences 2 and 3 gives 5. Per-line taxes are split by whether TabIva is set.
        // DocNaoFatura prints its notice when the classification is empty or appears in the code
        // list. Each MB column uses the e-payment transaction when one is joined, and otherwise
        // falls back to the document's own values.
        SQL= " Select " +
                " IsNull(MovCliente.ATCUD,'') as ATCUD, substring(Utilizador.Login,1,16) as Login, \r\n" +
                "IsNull(MovCliente.QRCode,'') as QRCode, IsNull(MovCliente.NumDocAT,'') as NumDocAT, MovCliente.NumRegisto, MovCliente.DataSys, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, \r\n" +
                "MovCliente.Morada, TabTipoMov.GuiaTransp, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Entregou, MovCliente.Matricula,\r\n" +
                "MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovCliente.Numero, MovCliente.Vendedor, \r\n" +
                "IsNull(TabVendedor.Descricao,'') as VendedorDesc, MovCliente.TabIva1, MovCliente.TabIva2, MovCliente.TabIva3, MovCliente.TabIva4, MovCliente.TabIva5, MovCliente.TabIva6,\r\n" +
                "IsNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Afecta,MovCliente.Observa, MovCliente.ATDoccodeID, MovCliente.Expedicao, IsNull(TabExpedicoes.Descricao,'') as ExpedicaoDesc, \r\n" +
                "TabTipoMov.IvaCaixa, Clientes.Diversos, DadosTransporte.Carga_Morada, DadosTransporte.Carga_CodPostal, DadosTransporte.Carga_Localidade, DadosTransporte.Data_Inicio, \r\n" +
                "DadosTransporte.Hora_Inicio, DadosTransporte.Descarga_Morada, DadosTransporte.Descarga_CodPostal, DadosTransporte.Descarga_Localidade, DadosTransporte.Data_Fim, DadosTransporte.Hora_Fim,\r\n" +
                "IsNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse,\r\n" +
                "IsNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse,\r\n" +
                "IsNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse,\r\n" +
                "IsNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse,\r\n" +
                "IsNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse,\r\n" +
                "IsNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse,\r\n" +
                "MovCliente.TaxIva1, MovCliente.TaxIva2, MovCliente.TaxIva3, MovCliente.TaxIva4, MovCliente.TaxIva5, MovCliente.TaxIva6,\r\n" +
                "MovCliente.Valor1, MovCliente.Valor2, MovCliente.Valor3, MovCliente.Valor4, MovCliente.Valor5, MovCliente.Valor6,\r\n" +
                "MovCliente.ValIva1, MovCliente.ValIva2, MovCliente.ValIva3, MovCliente.ValIva4, MovCliente.ValIva5, MovCliente.ValIva6,\r\n" +
                "MovCliente.Desconto1, MovCliente.Desconto2, MovCliente.Desconto3, MovCliente.Desconto4, MovCliente.Desconto5, MovCliente.Desconto6,\r\n" +
                "MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc,MovCliente.ValorIRS,MovCliente.DescontoFinanceiro, NotaCertificacao,\r\n" +
                "TabTipoMov.AfectaCaixa, MovCliente.PagaComo, IsNull(PagaComo.Descricao,'') as PagaComoDesc,\r\n" +
                "MovProduto.Codigo as Produto, MovProduto.Descricao as ProdutoDesc, MovProduto.QuantNormal, MovProduto.PrecoAplicado, MovProduto.Preco, IsNull(MovProduto.GuiaRef,'') as GuiaRef, MovProduto.ObsLinha,\r\n" +
                "MovProduto.TotalDesconto as TotDescPro, MovProduto.IvaTaxa, MovProduto.ValorIva as ValorIvaPro, MovProduto.ValorIliq, MovProduto.IvaTabela, \r\n" +
                "TabIva.Incluido as IvaIncluido, MovProduto.Identifica, MovProduto.Lote, MovProduto.DataValidade, \r\n" +
                "MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer3, \r\n" +
                "IsNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha, MovProduto.Unidade, \r\n" +
                "IsNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4" +
                "+ IMTerc.IncidIVA5+ IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovCliente.Tipo and IMTerc.Numero = MovCliente.Numero and IMTerc.Ano = MovCliente.Ano ),0) as OutImpTotSIva, \r\n" +
                "IsNull((Select Sum(ImpostosMovProduto.Imposto) \r\n" +
                "\tfrom ImpostosMovProduto With (NoLock) Where ImpostosMovProduto.Tipo = MovProduto.Tipo and ImpostosMovProduto.Numero = MovProduto.Numero and ImpostosMovProduto.Ano = MovProduto.Ano\r\n" +
                "\t\tand ImpostosMovProduto.Identifica = MovProduto.Identifica and ImpostosMovProduto.TabIva <> ''),0) as MPOutImpcIva_Imposto,\r\n" +
                "IsNull((Select Sum(ImpostosMovProduto.ValorIVA) \r\n" +
                "\tfrom ImpostosMovProduto With (NoLock) Where ImpostosMovProduto.Tipo = MovProduto.Tipo and ImpostosMovProduto.Numero = MovProduto.Numero and ImpostosMovProduto.Ano = MovProduto.Ano\r\n" +
                "\t\tand ImpostosMovProduto.Identifica = MovProduto.Identifica and ImpostosMovProduto.TabIva <> ''),0) as MPOutImpcIva_ValIva, \r\n" +
                "IsNull((Select Sum(ImpostosMovProduto.Imposto) \r\n" +
                "\tfrom ImpostosMovProduto With (NoLock) Where ImpostosMovProduto.Tipo = MovProduto.Tipo and ImpostosMovProduto.Numero = MovProduto.Numero and ImpostosMovProduto.Ano = MovProduto.Ano\r\n" +
                "\t\tand ImpostosMovProduto.Identifica = MovProduto.Identifica and ImpostosMovProduto.TabIva = ''),0) as MPOutImpSemIva,\r\n" +
                "\t\t(Case When Len(MovCliente.TipoMovClassifica)=0 OR CHARINDEX(MovCliente.TipoMovClassifica,'@@@#GR#GT#GA#GC#GD#DC#CM#CC#FC#FO#NE#OR#PF#OU#', 1)>0  \r\n" +
                "\t\t\tthen 'ESTE DOCUMENTO N\u00c3O SERVE DE FATURA'  \r\n" +
                "\t\t\tELSE '' \r\n" +
                "\t\tEnd) as DocNaoFatura,\r\n" +
                "(Case When Charindex(MovCliente.TipoMovClassifica, 'DC#CM#CC#FC#FO#NE#OR#PF#OU#') > 0 Then 1\r\n" +
                "else 0\r\n" +
                "end) as DocConferencia,\r\n" +
                "(Case IsNull(ECU4_EPagamentos_Transactions.NumRegisto,0)\r\n" +
                "\tWhen 0 Then MovCliente.ReferenciaMB \r\n" +
                "\tElse ECU4_EPagamentos_Transactions.Referencia_MB\r\n" +
                "End) as ReferenciaMB,\r\n" +
                "(Case IsNull(ECU4_EPagamentos_Transactions.NumRegisto,0)\r\n" +
                "\tWhen 0 Then IsNull((Select top 1 Entidade from ConfigSIBS),'')\r\n" +
                "\tElse ECU4_EPagamentos_Transactions.Referencia_MB\r\n" +
                "End) as EntidadeMB,\r\n" +
                "(Case IsNull(ECU4_EPagamentos_Transactions.NumRegisto,0)\r\n" +
                "\tWhen 0 Then MovCliente.TotalDoc \r\n" +
                "\tElse ECU4_EPagamentos_Transactions.Valor\r\n" +
                "End) as ValorMB,\r\n" +
                "(Case IsNull(ECU4_EPagamentos_Transactions.NumRegisto,0)\r\n" +
                "\tWhen 0 Then ''\r\n" +
                "\tElse ECU4_EPagamentos_Transactions.Referencia_MB_Validade\r\n" +
                "End) as ValidadeMB\r\n" +
                "From MovCliente\r\n" +
                "Inner Join MovProduto  on (MovProduto.Tipo = MovCliente.Tipo and MovProduto.Numero = MovCliente.Numero and MovProduto.Data = MovCliente.Data)\r\n" +
                "Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal\r\n" +
                "Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo\r\n" +
                "Inner Join Clientes on Clientes.Codigo = MovCliente.Codigo \r\n" +
                "Inner Join TabIva on TabIva.Codigo = MovProduto.IvaTabela\r\n" +
                "Left Outer Join TabVendedor  on TabVendedor.Codigo = MovCliente.Vendedor\r\n" +
                "Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo\r\n" +
                "Left Outer Join TabExpedicoes on TabExpedicoes.Codigo = MovCliente.Expedicao\r\n" +
                "Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovCliente.Tipo and DadosTransporte.Numero = MovCliente.Numero and DadosTransporte.Ano = MovCliente.Ano\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovCliente.TabIva1MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovCliente.TabIva2MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovCliente.TabIva3MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovCliente.TabIva4MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovCliente.TabIva5MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovCliente.TabIva6MotivoIse\r\n" +
                "Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovProduto.Tipo and ImpDocImpostosMovProduto.Numero = MovProduto.Numero and ImpDocImpostosMovProduto.Ano = MovProduto.Ano and ImpDocImpostosMovProduto.Identifica = MovProduto.Identifica\r\n" +
                "Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano \r\n" +
                "Left Outer Join ECU4_EPagamentos_Transactions with (NoLock) \r\n" +
                "\ton ECU4_EPagamentos_Transactions.Tipo = MovCliente.Tipo and ECU4_EPagamentos_Transactions.Numero = MovCliente.Numero and ECU4_EPagamentos_Transactions.Ano = MovCliente.Ano\r\n" +
                "Inner Join Utilizador on Utilizador.Codigo = MovCliente.Utilizador" +
                SQLWhere + "\r\n" +
                "Order By MovProduto.NumRegisto";

        return SQL;
    }

    /**
     * Lists the cash movements of the document with the payment method description. A method code
     * without a PagaComo row is left out.
     */
    private String getMovCaixaSQL(){
        String SQL="";
        String SQLWhere="";
        SQLWhere="\r\n Where MovCaixa.Tipo='" + quoteLiteral(m_tipo) + "' and MovCaixa.Numero='" + quoteLiteral(m_numero) + "' and MovCaixa.Ano='" + quoteLiteral(m_ano) + "' ";
        SQL= " Select PagaComo.Descricao,ValorTotal \r\n" +
                "from MovCaixa With (NoLock) \r\n" +
                " Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo" +
                SQLWhere;
        return SQL;
    }
    /**
     * Returns the customer balance up to and including this document, or a constant 0 when
     * Carregar is false. The SaldoCli table then still exists with the same column.
     */
    private String getSaldoCliSQL(boolean Carregar){
        StringBuilder SQL=new StringBuilder();
        if (Carregar)//verifica se deve carregar saldo CLI ou não
        {
            SQL.append("Select ");
            SQL.append("\r\nIsNull((Select sum(TotalDoc) as Deb from MovCliente ");
            SQL.append("\r\nWhere Codigo='" + quoteLiteral(m_cliente) + "' ");
            // D+ and C- raise the balance. The second sum subtracts D- and C+, so debits of 150
            // and credits of 40 give 110.
            SQL.append("\r\nand (Afecta='D+' or Afecta='C-') ");
            SQL.append("\r\nand Estado<>'A'");
            SQL.append("\r\nand Ano >=(Select AnoCalculo from ParamGeral)");
            // Only movements recorded at or before this document count. If the document is not
            // found, the comparison matches nothing and IsNull turns the sum into 0.
            SQL.append("\r\nand MovCliente.NumRegisto <=(Select MCli.NumRegisto from MovCliente  as MCli Where MCli.Tipo='" + quoteLiteral(m_tipo) + "' and MCli.Numero='" + quoteLiteral(m_numero) + "' and MCli.Ano = '" + quoteLiteral(m_ano)+"')),0) ");
            SQL.append("\r\n-\r\nIsNull((Select sum(TotalDoc) as Deb from MovCliente ");
            SQL.append("\r\nWhere Codigo='" + quoteLiteral(m_cliente) + "' ");
            SQL.append("\r\nand (Afecta='D-' or Afecta='C+') ");
            SQL.append("\r\nand Estado<>'A'");
            SQL.append("\r\nand Ano >=(Select AnoCalculo from ParamGeral)");
            SQL.append("\r\nand MovCliente.NumRegisto <=(Select MCli.NumRegisto from MovCliente  as MCli Where MCli.Tipo='" + quoteLiteral(m_tipo) + "' and MCli.Numero='" + quoteLiteral(m_numero) + "' and MCli.Ano = '" + quoteLiteral(m_ano) +"')),0) ");
            SQL.append("\r\n as SaldoCli");
        }
        else
        {
            // Used when printing the balance is turned off.
            SQL.append("Select 0 as SaldoCli ");
        }

        return SQL.toString();
    }

    /**
     * Returns the seven address lines of the warehouse named on the process or on the client
     * movement.
     */
    private String getParArmazensSQL(boolean isProcesso){
        String SQLWhere="";
        StringBuilder SQL=new StringBuilder("Select Linha1, Linha2, Linha3, Linha4, Linha5, Linha6, Linha7  \r\n" +
                "from Armazens ");
        if (isProcesso){
            // The subquery is left open here and closed by the parenthesis at the end of SQLWhere,
            // so both appends must stay in this order.
            SQL.append("\r\nWhere Codigo=(Select Armazem from MovProcessos With (NoLock) ");
            SQLWhere="\r\nWhere MovProcessos.Tipo='" + quoteLiteral(m_tipo) + "' and MovProcessos.Numero='" + quoteLiteral(m_numero) + "' and MovProcessos.Ano='" + quoteLiteral(m_ano) + "')";
        }
        else {
            SQL.append("\r\nWhere Codigo=(Select Armazem from MovCliente With (NoLock) ");
            SQLWhere="\r\nWhere MovCliente.Tipo='" + quoteLiteral(m_tipo) + "' and MovCliente.Numero='" + quoteLiteral(m_numero) + "' and MovCliente.Ano='" + quoteLiteral(m_ano) + "')";
        }
        SQL.append(SQLWhere);
        return SQL.toString();
    }


    /**
     * Filters the summary view on its Tipo0, Num0 and Ano0 columns.
     */
    private String getV_AtribuiIvaCaixa_ResumoSQL(){
        String SQL="";
        String SQLWhere="";
        SQLWhere="Where Tipo0='" + quoteLiteral(m_tipo) + "' and Num0='" + quoteLiteral(m_numero) + "' and Ano0='" + quoteLiteral(m_ano) + "'";
        SQL= "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo " +
                SQLWhere;
        return SQL;
    }

    /**
     * Doubles each single quote so the value cannot end the literal it is placed in. For example,
     * O'Neil becomes O''Neil. Null is passed through as null.
     */
    private static String quoteLiteral(String value){
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds all the invoice queries and sends them in one request. Each name in a name/query pair
     * becomes a table in mDbImprimeTransf. The balance is only computed when ImpSaldoClienteTalao
     * equals 1.
     */
    private RetDiversos GetDocDadosFaturacao(){
        ServiceConnect wWS = new ServiceConnect(null,m_ctx, MainMod.WS_Service_ServerAddress);
        return wWS.Get_Server_Data_DB3(mDbImprimeTransf,"ImpFaturacao", getFaturaSQL(),
                "ConfigArmazens", getParArmazensSQL(false),
                "SaldoCli",getSaldoCliSQL(MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1),
                "MovCaixa", getMovCaixaSQL(),
                "V_AtribuiIvaCaixa_Resumo", getV_AtribuiIvaCaixa_ResumoSQL());
    }

    /**
     * Uses the same companion tables as the invoice, changing only the main query.
     */
    private RetDiversos GetDadosRecibo(){
        ServiceConnect wWS = new ServiceConnect(null,m_ctx, MainMod.WS_Service_ServerAddress);
        return wWS.Get_Server_Data_DB3(mDbImprimeTransf,"ImpRecibo", getReciboSQL(),
                "ConfigArmazens", getParArmazensSQL (false),
                "SaldoCli",getSaldoCliSQL(MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1),
                "MovCaixa", getMovCaixaSQL(),
                "V_AtribuiIvaCaixa_Resumo", getV_AtribuiIvaCaixa_ResumoSQL());
    }

    /**
     * Orders take the warehouse from MovProcessos and do not fetch the cash movement or VAT
     * summary tables.
     */
    private RetDiversos GetDocDadosEncomendas(){
        ServiceConnect wWS = new ServiceConnect(null,m_ctx, MainMod.WS_Service_ServerAddress);
        return wWS.Get_Server_Data_DB3(mDbImprimeTransf,"ImpEncomenda", getEncomendaSQL(),
                "ConfigArmazens", getParArmazensSQL(true),
                "SaldoCli",getSaldoCliSQL(MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1) );
    }
}
