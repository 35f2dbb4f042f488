/*
 * Adds nothing to BaseInterface and exposes the same JavaScript methods under its own type.
 */
package bcs.dms.webview.interfaces;

public class LoginInterface extends BaseInterface{

}
