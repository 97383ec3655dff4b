package com.loopj.android.http;

/** Stand-in for a class of the HTTP client library that ResponseState holds; none of its members is called. */
public class c_2 {
}
