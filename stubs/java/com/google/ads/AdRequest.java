// Stand-in for the AdMob SDK: an ad request carrying nothing; no network.
package com.google.ads;

public class AdRequest {
}
