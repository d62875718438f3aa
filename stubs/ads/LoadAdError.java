// Stand-in for the Mobile Ads SDK's error on loading an ad.
package ads;

public class LoadAdError extends AdError {
}
