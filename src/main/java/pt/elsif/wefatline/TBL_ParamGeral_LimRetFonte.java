/*
 * Plain holder of a type, two date strings and a minimum value.
 */
package pt.elsif.wefatline;

public class TBL_ParamGeral_LimRetFonte
{
	String TipoRetencao = "";
	String DataIni = "";
	String DataFim = "";
	double ValMinimo = 0;
}
