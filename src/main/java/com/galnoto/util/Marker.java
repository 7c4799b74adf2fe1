/*
 * Declares an empty annotation; its default class retention hides it from runtime reflection.
 */
package com.galnoto.util;

public @interface Marker 
{
}
