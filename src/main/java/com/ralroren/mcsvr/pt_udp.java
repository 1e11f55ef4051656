/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralroren.mcsvr;

public class pt_udp {
}
