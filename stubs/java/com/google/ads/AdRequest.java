// Stands in for the Google ads SDK (com.google.ads, legacy AdMob/DFP), which no registry serves.
// Ads are not rebuilt: a request carries nothing.
package com.google.ads;

public class AdRequest {
}
