/*
 * Serializable holder for one Observa text, with its Codigo and NumRegisto.
 */
package pt.elsif.wefatline;

import java.io.Serializable;

@SuppressWarnings("serial")

public class TBL_ObsLin implements Serializable {

    int NumRegisto = 0;
    String Codigo = "";
    String Observa = "";

    private TBL_ObsLin thisInstance = this;

}
