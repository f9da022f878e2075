/*
 * A checked exception with only the default constructor, so it carries no message.
 */
package org.obmetec.jmbus.common;

public class OutOfRangeException extends Exception {

    private static final long serialVersionUID = 7880327732264892610L;

}
