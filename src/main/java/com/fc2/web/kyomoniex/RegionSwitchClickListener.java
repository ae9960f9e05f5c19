package com.fc2.web.kyomoniex;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

class RegionSwitchClickListener
			implements android.widget.AdapterView.OnItemClickListener
{

	final RegionSelectMenu menu;

	RegionSwitchClickListener(RegionSelectMenu regionselectmenu)
	{
		menu = regionselectmenu;
	}

	@Override
	public void onItemClick(AdapterView adapterview, View view, int position, long id)
	{
		ImageView imageview = (ImageView)view.findViewById(R.id.region_switch);
		// The row position is used as the flag index, so it must match the flagIndex that
		// RegionAdapter shows for that row.
		if(AppConfig.getFlag(position))
		{
        imageview.setImageResource(R.drawable.checkboxoff);
			AppConfig.setFlag(position, false);
		} else
		{
        imageview.setImageResource(R.drawable.checkboxon);
			AppConfig.setFlag(position, true);
		}
	}
}
