/*
 * Declares an empty public class with no fields or methods.
 */
package com.velvabex.network.placeholder;

public class NetworkPlaceholder 
{
}
