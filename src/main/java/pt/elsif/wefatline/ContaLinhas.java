/*
 * Holds two row counters, a total and a second count, both starting at zero.
 */
package pt.elsif.wefatline;

public class ContaLinhas {
    public int ContagemTotal;
    public int ContagemSelecFecha;

    public ContaLinhas(){
        ContagemTotal = 0;
        ContagemSelecFecha = 0;
    }
}
