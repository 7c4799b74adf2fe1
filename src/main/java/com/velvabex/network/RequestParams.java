/*
 * Holds form fields that HttpRequester sends as multipart parts.
 */
package com.velvabex.network;

import java.util.HashMap;

public class RequestParams extends HashMap<String, String> 
{

}
