/*
 * Serializable holder for three string fields that start as empty strings rather than null.
 */
package pt.elsif.wefatline;

import java.io.Serializable;

public class TiposDS implements Serializable {
	private static final long serialVersionUID = 3820525709903619939L;
		public String Codigo = "";
		public String Descricao = "";
		public String TipoMovClassifica = "";
}
