package pt.elsif.wefatline;

import java.io.Serializable;

public class TBL_ConfigWeFatLine implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -3572285348877964550L;

    public String  	Utilizador = "";// Utilizador a ser configurado

    public String 	Tabela = "";		// Nome da tabela que vai ser usada.

    public String 	Campo = "";     // Qual é o campo da tabela.

    public String 	Valor = "";     // Campo onde será guardado o valor.

}
