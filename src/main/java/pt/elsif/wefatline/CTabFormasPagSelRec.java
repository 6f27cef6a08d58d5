/*
 * Holds one payment-method code with the amount assigned to it, as returned in the list built by
 * CTabFormasPagSel._getSelecionados.
 */
package pt.elsif.wefatline;

public class CTabFormasPagSelRec {

    private String Codigo;
    private double Valor;

    public CTabFormasPagSelRec(String Codigo, double Valor) {
        this.Codigo = Codigo;
        this.Valor = Valor;
    }

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String Codigo) {
        this.Codigo = Codigo;
    }

    public double getValor() {
        return Valor;
    }

    public void setValor(double Valor) {
        this.Valor = Valor;
    }

}
