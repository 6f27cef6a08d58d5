/*
 * Public-field holder pairing a Letra with Grupo, Familia, SubFamilia and Situacao.
 */
package pt.elsif.wefatline;

@SuppressWarnings("serial")

public class TBL_PLetras {

	public String Letra = "";
	public String Grupo = "";
	public String Familia = "";
	public String SubFamilia = "";
    public String Situacao = "";
	
}
