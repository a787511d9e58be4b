/*
 * Stand-in for the ad service's request (stubs/, not the real ad library): the main screen
 * builds one and hands it to AdView.loadAd. It carries nothing.
 */
package com.google.ads;

/**
 * Empty in this stub, while the library's AdRequest holds request settings such as test mode and
 * keywords.
 */
public class AdRequest
{
}
