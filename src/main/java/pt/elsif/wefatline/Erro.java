/*
 * Error record that carries a code, a description, an optional numeric value and a quant_dev
 * amount that only the setter changes.
 */
package pt.elsif.wefatline;

public class Erro {
   int Number;
   String Description;
   double Value;
   double quant_dev;

    public Erro(int number, String description) {
        Number = number;
        Description = description;
        Value = 0;
        quant_dev = 0;
    }

    /**
     * Same as the two-argument constructor except that Value takes the given amount; both
     * constructors start quant_dev at 0.
     */
    public Erro(int number, String description, double value) {
        Number = number;
        Description = description;
        Value = value;
        quant_dev = 0;
    }

    public double getQuant_dev() {
        return quant_dev;
    }

    public void setQuant_dev(double quant_dev) {
        this.quant_dev = quant_dev;
    }
}
