/*
 * Orders DisplayInfoData entries by their anchor points through Point.byYAfterLine4; compare casts
 * both arguments, so other element types throw ClassCastException.
 */
package com.fc2.web.kyomoniex;

import java.util.Comparator;

class ComparatorByYAfterLine4  implements Comparator {
		   public int compareItems(final DisplayInfoData infoData1, final DisplayInfoData infoData2)
		   {
			   return Point.byYAfterLine4.compare(infoData1.info,infoData2.info);	   
		   }
		   
		   public int compare(final Object object1, final Object object2)
		   {
			   return compareItems((DisplayInfoData)object1,(DisplayInfoData)object2);   
		   }
}
