/*
 * Orders FeatureDescriptor objects by display name using case-sensitive String.compareTo; other
 * types fail the cast.
 */
package rentarel.ssi.corex.recipe;

import java.beans.FeatureDescriptor;
import java.util.Comparator;

public class DescriptorComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		FeatureDescriptor c1 = (FeatureDescriptor) o1;
		FeatureDescriptor c2 = (FeatureDescriptor) o2;
		return c1.getDisplayName().compareTo(c2.getDisplayName());
	}
}
