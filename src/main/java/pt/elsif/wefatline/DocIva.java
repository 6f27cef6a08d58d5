/*
 * Serializable holder with a String Codigo, an int Incluido, a MotivoIse text and six public
 * double amounts, all zero or empty by default.
 */
package pt.elsif.wefatline;

import java.io.Serializable;

public class DocIva implements Serializable {
    private static final long serialVersionUID = 2987657569063441646L;
    public DocIva() {
    }
    public String Codigo="";
    public double Incidencia=0.00;
    public double Taxa=0.00;
    public double Desconto=0.00;
    public double ValIva=0.00;
    public int Incluido=0;
    public String MotivoIse="";
    public double TaxaInerente=0.00;
    public double ValIntra=0.00;
}
