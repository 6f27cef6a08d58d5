/*
 * Groups an int value, a message and a boolean result, with defaults.
 */
package pt.elsif.wefatline;

public class Val_Msg_RET {
    int Val=0;
    String Msg="";
    boolean BoolRet = false;
}
