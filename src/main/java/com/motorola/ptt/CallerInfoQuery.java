/*
 * Plain holder for a caller's name, number, number label and number type.
 */
package com.motorola.ptt;

public final class CallerInfoQuery{
   String name;
   String numberLabel;
   String number;
   int numberType;
}
