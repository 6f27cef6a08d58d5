/*
 * Plain mutable record for one CComposicaoProd entry; the constructor sets every string to empty
 * and every number to zero, so no field starts null.
 */
package pt.elsif.wefatline;

public class CComposicaoProd
{
    public CComposicaoProd()
    {
        Armazem = "";
        Produto = "";
        PrecoVigora = 0;
        Preco = "";
        PrecoValor = 0;
        Quantidade = 0;
        Lanca = 0;
    }

    public String Armazem;
    public String Produto;
    public int PrecoVigora;
    public String Preco;
    public double PrecoValor;
    public double Quantidade;
    public int Lanca;
}
