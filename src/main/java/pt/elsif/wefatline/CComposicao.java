/*
 * Plain mutable holder that pairs a product code, PrecoVigora and ValorFinal with a list of
 * CComposicaoProd lines, none starting null.
 */
package pt.elsif.wefatline;

import java.util.ArrayList;

public class CComposicao
{
    public CComposicao()
    {
        Produto = "";
        PrecoVigora = 0;
        ValorFinal = 0;
        ProdLanca = new ArrayList<>();
    }

    public String Produto;
    public int PrecoVigora;
    public double ValorFinal;
    public ArrayList<CComposicaoProd> ProdLanca;
}
