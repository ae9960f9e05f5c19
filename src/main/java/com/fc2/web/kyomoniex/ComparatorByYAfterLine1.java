/*
 * Orders DisplayInfoData entries by their anchor points through Point.byYAfterLine1; compare casts
 * both arguments, so other element types throw ClassCastException.
 */
package com.fc2.web.kyomoniex;

import java.util.Comparator;

class ComparatorByYAfterLine1  implements Comparator {
		   public int compareItems(final DisplayInfoData infoData1, final DisplayInfoData infoData2)
		   {
			   return Point.byYAfterLine1.compare(infoData1.info,infoData2.info);	   
		   }
		   
		   public int compare(Object object1, Object object2)
		   {
			   return compareItems((DisplayInfoData)object1,(DisplayInfoData)object2);   
		   }

}
