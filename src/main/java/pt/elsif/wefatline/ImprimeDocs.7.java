package pt.elsif.wefatline;

/**
 * Holds the key of one document (type, number, year) and builds the SQL used to print it.
 */
public class ImprimeDocs {
    /**
     * Year part of the key. A null key field is concatenated as the text null, so the filter then
     * looks for that literal value.
     */
    private String m_ano;
    /**
     * Number part of the key, compared as a quoted string against MovProcessos.Numero.
     */
    private String m_numero;
    /**
     * Type part of the key. The query still reports the type as the fixed 'ENCOM', whatever value
     * is stored here.
     */
    private String m_tipo;

    // Builds the query that reads the header and lines of an order note ("Nota de Encomenda")
    private String getEncomendaSQL(){
        // single quotes are doubled so the values stay inside their SQL literals
        String filtro = " MovProcessos.Tipo='" + (m_tipo == null ? null : m_tipo.replace("'", "''")) + "' " +
                "and MovProcessos.Numero='" + (m_numero == null ? null : m_numero.replace("'", "''")) + "' " +
                "and MovProcessos.Ano='" + (m_ano == null ? null : m_ano.replace("'", "''")) + "'"
                ;

        // One row comes back per document line, with the header columns repeated on each row. A
        // document with no lines, or whose CodPostal has no match in v_TabPostal, returns no rows
        // at all because both of those joins are inner. Numero and Data are taken from
        // OrigemNumero and OrigemData, not from the key columns. OutImpTotSIva sums
        // ImpostoNaoSujeitoIVA over all lines of the same document, so every row carries the same
        // total. For example, lines with 1.50 and 2.00 give 3.50 on both rows, and 0 when the sum
        // is null. The six VAT slots each join TabMotivosIseIva under their own alias, so a slot's
        // exemption text comes only from its own TabIvaNMotivoIse code. Optional joined text falls
        // back to an empty string rather than null. Rows are ordered by the line's NumRegisto so
        // lines print in their stored order.
        return " Select isnull(MovProcessos.QRCode,'') as QRCode, isnull(MovProcessos.NumDocAT,'') as NumDocAT, " +
                "  isnull(MovProcessos.ATCUD,'') as ATCUD, " +
                " MovProcessos.NumRegisto, MovProcessos.DataSys, " +
                "MovProcessos.Entidade as Codigo, MovProcessos.Descricao, " +
                "MovProcessos.Deferencia, MovProcessos.Morada, " +
                " MovProcessos.Localidade as Local, MovProcessos.CodPostal, " +
                "v_TabPostal.Descricao as CodPostalDesc , " +
                "MovProcessos.Contribuinte, " +
                " MovProcessos.OrigemData as Data, " +
                " 'ENCOM' as Tipo, 'Nota de Encomenda' As TipoDesc, " +
                "'NE' as TipoMovClassifica, 0 AS AutoFacturacao, " +
                "0 as IvaCaixa, " +
                " MovProcessos.OrigemNumero as Numero,  " +
                " MovProcessos.TabIva1, MovProcessos.TabIva2, " +
                "MovProcessos.TabIva3, MovProcessos.TabIva4, " +
                "MovProcessos.TabIva5, MovProcessos.TabIva6,  " +
                " MovProcessos.TaxIva1, MovProcessos.TaxIva2, " +
                "MovProcessos.TaxIva3, MovProcessos.TaxIva4, " +
                "MovProcessos.TaxIva5, MovProcessos.TaxIva6,  " +
                " MovProcessos.Valor1, MovProcessos.Valor2, " +
                "MovProcessos.Valor3, MovProcessos.Valor4, " +
                "MovProcessos.Valor5, MovProcessos.Valor6, " +
                " MovProcessos.ValIva1, MovProcessos.ValIva2, " +
                "MovProcessos.ValIva3, MovProcessos.ValIva4, " +
                "MovProcessos.ValIva5, MovProcessos.ValIva6, " +
                " MovProcessos.Desconto1, MovProcessos.Desconto2, " +
                "MovProcessos.Desconto3, MovProcessos.Desconto4, " +
                "MovProcessos.Desconto5, MovProcessos.Desconto6, " +
                " isnull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, " +
                " isnull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, " +
                " isnull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, " +
                " isnull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, " +
                " isnull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, " +
                " isnull(MotivoIse6.Mencao,'') as TabIva6MotivoIse, " +
                " MovProcessos.Valor, MovProcessos.Desconto, " +
                "MovProcessos.Iva, MovProcessos.TotalDoc," +
                " MovProcessos.NotaCertificacao," +
                " isnull(TabVendedor.Descricao,'') as VendedorDesc, " +
                " MovProcessos.Observa, " +
                " isnull(DadosTransporte.Carga_Morada,'') as Carga_Morada, " +
                " isnull(DadosTransporte.Carga_CodPostal,'') as Carga_CodPostal," +
                " isnull(DadosTransporte.Carga_Localidade,'') as Carga_Localidade, " +
                " isnull(DadosTransporte.Data_Inicio,'') as Data_Inicio, " +
                " isnull(DadosTransporte.Hora_Inicio,'') as Hora_Inicio, " +
                " isnull(DadosTransporte.Descarga_Morada,'') as Descarga_Morada,"+
                " isnull(DadosTransporte.Descarga_CodPostal,'') as Descarga_CodPostal, " +
                " isnull(DadosTransporte.Descarga_Localidade,'') as Descarga_Localidade," +
                " isnull(DadosTransporte.Data_Fim,'') as Data_Fim," +
                " isnull(DadosTransporte.Hora_Fim,'') as Hora_Fim, " +
                " MovProcessosLinhas.Produto as Produto, " +
                "MovProcessosLinhas.Descricao as ProdutoDesc, " +
                "MovProcessosLinhas.Quantidade as QuantNormal, " +
                "MovProcessosLinhas.Preco as PrecoAplicado, " +
                " MovProcessosLinhas.Preco, MovProcessosLinhas.ValorDesconto as TotDescPro, " +
                "MovProcessosLinhas.TaxaIva as IvaTaxa, MovProcessosLinhas.ValorIva as ValorIvaPro,  " +
                "MovProcessosLinhas.ValorIliquido as ValorIliq , " +
                "MovProcessosLinhas.TabIva as IvaTabela," +
                "MovProcessosLinhas.ObsLinha, " +
                " MovProcessosLinhas.DescontoPer1, MovProcessosLinhas.DescontoPer2, MovProcessosLinhas.DescontoPer3, " +
                " isnull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha," +
                " MovProcessosLinhas.Unidade, " +
                " isnull((select sum(MP.ImpostoNaoSujeitoIVA) from MovProcessosLinhas as MP where MP.Tipo=MovProcessos.Tipo and MP.Numero=MovProcessos.Numero and MP.Ano=MovProcessos.Ano ),0) as OutImpTotSIva " +
                " From MovProcessos " +
                " Inner Join MovProcessosLinhas " +
                " on (MovProcessosLinhas.Tipo = " +
                "MovProcessos.Tipo and MovProcessosLinhas.Numero = " +
                "MovProcessos.Numero and MovProcessosLinhas.Ano = " +
                "MovProcessos.Ano) " +
                " Left Outer Join ImpDocImpostosMovProduto " +
                "on ImpDocImpostosMovProduto.Tipo = " +
                "MovProcessosLinhas.Tipo and ImpDocImpostosMovProduto.Numero = " +
                "MovProcessosLinhas.Numero and ImpDocImpostosMovProduto.Ano = " +
                "MovProcessosLinhas.Ano and ImpDocImpostosMovProduto.Identifica = " +
                "MovProcessosLinhas.Identifica " +
                " Inner Join v_TabPostal " +
                "on v_TabPostal.Codigo = " +
                "MovProcessos.CodPostal " +
                " Left Outer Join DadosTransporte " +
                "on DadosTransporte.Tipo = " +
                "MovProcessos.Tipo and " +
                "DadosTransporte.Numero = " +
                "MovProcessos.Numero " +
                "and DadosTransporte.Ano = " +
                "MovProcessos.Ano " +
                " Left Outer Join TabMotivosIseIva as MotivoIse1 " +
                "on MotivoIse1.Codigo = " +
                "MovProcessos.TabIva1MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse2 " +
                "on MotivoIse2.Codigo = " +
                "MovProcessos.TabIva2MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse3 " +
                "on MotivoIse3.Codigo = " +
                "MovProcessos.TabIva3MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse4 " +
                "on MotivoIse4.Codigo = " +
                "MovProcessos.TabIva4MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse5 " +
                "on MotivoIse5.Codigo = " +
                "MovProcessos.TabIva5MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse6 " +
                "on MotivoIse6.Codigo = " +
                "MovProcessos.TabIva6MotivoIse " +
                " Left Outer Join TabVendedor on " +
                "TabVendedor.Codigo = MovProcessos.Vendedor " +
                " Left Outer Join TabTipoMovSeriesAT on " +
                "TabTipoMovSeriesAT.Tipo=MovProcessos.Tipo and TabTipoMovSeriesAT.Ano=MovProcessos.Ano "+
                " Where "  + filtro +
                " Order By MovProcessosLinhas.NumRegisto ";


        }
}
