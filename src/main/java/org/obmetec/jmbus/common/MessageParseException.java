/*
 * A checked exception with only the default constructor, so it carries no message.
 */
package org.obmetec.jmbus.common;

public class MessageParseException extends Exception {

    private static final long serialVersionUID = -8707719334065736594L;

}
