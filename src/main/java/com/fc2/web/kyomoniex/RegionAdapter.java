/*
 * Feeds a list of Region objects to an AdapterView. Each row is inflated from the layout resource
 * given to the constructor, or reused when a recycled view is supplied. The row then shows the
 * region's name and a checkbox image chosen by AppConfig.getFlag(flagIndex). Because the image is
 * read from AppConfig on every getView, redrawn rows reflect the current flags.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RegionAdapter extends ArrayAdapter{
  private LayoutInflater inflater;
  private int layoutResId;
  private ArrayList regions;

  RegionAdapter(Context context, int i, ArrayList arraylist) {
    super(context, i, arraylist);
    regions = arraylist;
    layoutResId = i;
    inflater = (LayoutInflater)context.getSystemService("layout_inflater");
  }

  @Override
  public View getView(int position, View view, ViewGroup viewgroup) {
    View view_row = view;
    if(view_row == null) {
      // Inflating with no parent means the row root's XML layout parameters are not applied.
      view_row = inflater.inflate(layoutResId, null);
    }
    Region region = (Region)regions.get(position);
    TextView textview = (TextView)view_row.findViewById(R.id.region_name);
    textview.setText(region.name);
    ImageView checkbox_imageview = (ImageView)view_row.findViewById(R.id.region_switch);
    // flagIndex picks the flag to show. The click listener toggles by row position, so both
    // agree only when a region's flagIndex equals its position.
    if(AppConfig.getFlag(region.flagIndex)) {
      checkbox_imageview.setImageResource(R.drawable.checkboxon);
    } else {
    checkbox_imageview.setImageResource(R.drawable.checkboxoff);
    }

    return view_row;
  }
}
