/*
 * Holds Jingle connection settings as public fields; every one, port included, starts as an empty
 * string.
 */
package com.motorola.ptt.frameworks.dispatch.internal.jingle;

/*
 * Connection Configuration class
 */
public class JingleConfigData {

    public String username = "";
    public String password = "";
    public String resource = "";
    public String host = "";
    public String port = "";

}
