/*
 * Serializable holder for package-private numeric totals plus a string field TabIva; unset doubles
 * default to zero and TabIva to null.
 */
package pt.elsif.wefatline;

import java.io.Serializable;

public class Totalizadores implements Serializable{
	 private static final long serialVersionUID = 896720145138844468L;
  	 double	TOT_Iliq;
  	 double	TOT_Iva;
  	 double	TOT_IRS;
  	 double	TOT_Desc;
  	 double	TOT_DescFin;
  	 double	TOT_OImp;
  	 double	TOT_Tot;
  	 String TabIva;
  	 double TaxaIva;
  	 double Incidencia;
  	 double Desconto;
  	 double ValorIva;
  	 double Valor;
}
