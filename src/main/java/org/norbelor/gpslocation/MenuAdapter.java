/*
 * Binds menu rows from two parallel arrays, showing the title and, when present, the icon at each
 * index. Inflated rows are reused through a view holder kept in the view's tag. Each bind first
 * resets text color, separator and background, because a recycled row may still carry row 0's
 * highlight. Row 0 also reflects the map type saved in the conf preferences and turns blue on a
 * gray background when that type is satellite.
 */
package org.norbelor.gpslocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

public class MenuAdapter extends ArrayAdapter<String> {
  private final String[] titles;
  /**
   * Parallel to titles and at least as long. An entry of 0 hides that row's icon.
   */
  private final int[] icons;
  private final SharedPreferences prefs;

  public MenuAdapter(Context context, String[] titles, int[] icons) {
    super(context, R.layout.menu_item, titles);
    this.titles = titles;
    this.icons = icons;
    prefs = getContext().getSharedPreferences("conf", Context.MODE_PRIVATE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.menu_item, parent, false);

      holder = new ViewHolder();
      holder.icon = convertView.findViewById(R.id.item_img);
      holder.label = convertView.findViewById(R.id.item_txt);
      holder.separator = convertView.findViewById(R.id.separator);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // A row's id is its position times 5, so row 3 gets id 15.
    convertView.setId(position * 5);
    if (icons[position] != 0) {
      holder.icon.setImageResource(icons[position]);
      holder.icon.setVisibility(View.VISIBLE);
    } else {
      holder.icon.setVisibility(View.GONE);
    }
    holder.label.setTextColor(Color.parseColor("#4d4d4d"));
    holder.label.setText(titles[position]);
    holder.separator.setVisibility(View.GONE);

    // Resource 0 clears any highlight background left over when row 0's view is recycled for
    // another position.
    convertView.setBackgroundResource(0);
    // Row 0 is highlighted only when the saved map_type is satellite; it defaults to normal when
    // unset.
    if (position == 0
            && prefs.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL) == GoogleMap.MAP_TYPE_SATELLITE) {
      convertView.setBackgroundResource(R.color.light_gray2);
      holder.icon.setImageResource(R.drawable.satellite_blue);
      holder.label.setTextColor(Color.parseColor("#009cd6"));
    }
    return convertView;
  }

  private static class ViewHolder {
    public ImageView icon;
    public TextView label;
    public View separator;
  }
}
