/*
 * Empresa is a plain data holder for one company record: registration number, an active flag
 * stored as an int, name, SQL server, SQL database, file name and user. Each field is reached only
 * through its getter and setter, with no validation, defaults or conversion. A new instance
 * therefore starts with 0 in both int fields and null in every string until the matching setter is
 * called.
 */
package pt.elsif.wefatline;

public class Empresa {

    private int NumRegisto;
    private int Activo;
    private String NomeEmpresa;
    private String SQLServer;
    private String SQLDatabase;

    public int getNumRegisto() {
        return NumRegisto;
    }

    public void setNumRegisto(int numRegisto) {
        NumRegisto = numRegisto;
    }

    public int getActivo() {
        return Activo;
    }

    public void setActivo(int activo) {
        Activo = activo;
    }

    public String getNomeEmpresa() {
        return NomeEmpresa;
    }

    public void setNomeEmpresa(String nomeEmpresa) {
        NomeEmpresa = nomeEmpresa;
    }

    public String getSQLServer() {
        return SQLServer;
    }

    public void setSQLServer(String SQLServer) {
        this.SQLServer = SQLServer;
    }

    public String getSQLDatabase() {
        return SQLDatabase;
    }

    public void setSQLDatabase(String SQLDatabase) {
        this.SQLDatabase = SQLDatabase;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    private String FileName;

    public String getUtilizador() {
        return Utilizador;
    }

    public void setUtilizador(String utilizador) {
        Utilizador = utilizador;
    }

    private String Utilizador;

}
