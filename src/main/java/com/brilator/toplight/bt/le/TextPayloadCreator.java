/*
 * Declares an empty public class in this package, with no fields or methods.
 */
package com.brilator.toplight.bt.le;

public class TextPayloadCreator {

}
