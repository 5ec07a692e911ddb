/*
 * Declares a public utility class that has no fields or methods.
 */
package com.calbevex.QQVoice.utils;

public class NetUtils {

}
