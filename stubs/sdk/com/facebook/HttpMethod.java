// Stand-in for the Facebook SDK 3.x http method (sign-in SDK, not rebuilt).
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
