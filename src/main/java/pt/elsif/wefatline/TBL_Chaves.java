/*
 * Plain holder of two public strings, Chave1 and Chave2, with no behaviour.
 */
package pt.elsif.wefatline;

public class TBL_Chaves
{
   public String Chave1;
   public String Chave2;
}
