// Stand-in for the Mobile Ads SDK's ad error.
package ads;

public class AdError {
}
