/*
 * Fills grid cells from a list of ExitAdItem, setting each cell's name text and icon. The style
 * chosen at construction sets the look. Style 0 adds a tilt animation and uses fallback icons e1
 * to e9 by position. Style 1 uses white text and icons ll1 to ll6. Style 2 uses e1 for every cell.
 * An item's local icon path, when present, always wins over the fallback icon. getItem and
 * getItemId return placeholders, so callers must index their own list by position.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015.exitads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bramevia.diwali_fireworks_live_wallpaper_2015.R;
import bramevia.diwali_fireworks_live_wallpaper_2015.exitads.model.ExitAdItem;

import java.util.ArrayList;

public class ExitAdGridAdapter extends BaseAdapter {
	Context context;
	ArrayList<ExitAdItem> items;
	private Animation animation;
	int style;

	public ExitAdGridAdapter(Context context,ArrayList<ExitAdItem> items,int style) {
		
		this.context = context;
		this.items=items;
		this.style=style;
		

	}
	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The animation is loaded fresh on every call, so each cell gets its own animation
		// instance.
		animation = AnimationUtils.loadAnimation(context, R.anim.rtilt);
		// Recycled cells are reused as they are; a layout is inflated only when there is no view
		// to reuse.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.grid_item, parent, false);

		}

		TextView textView = convertView
				.findViewById(R.id.grid_text);

		ImageView imageView = convertView
				.findViewById(R.id.grid_image);

		// Position indexes the list directly, so it must be less than the list's size.
		textView.setText(items.get(position).getName());

		textView.setGravity(Gravity.CENTER);
		if(style==0)
		{
		imageView.setAnimation(animation);

		
		// With no local path, only positions 0 to 8 get a fallback icon. A cell at a higher
		// position gets no image set here, so a recycled view keeps its previous image.
		if(items.get(position).getLocalIconPath()==null)
		{
		if (position == 0) {
			imageView.setImageResource(R.drawable.e1);
		} else if (position == 1) {
			imageView.setImageResource(R.drawable.e2);

		} else if (position == 2) {
			imageView.setImageResource(R.drawable.e3);
		}

		else if (position == 3) {
			imageView.setImageResource(R.drawable.e4);
		} else if (position == 4) {
			imageView.setImageResource(R.drawable.e5);

		} else if (position == 5) {
			imageView.setImageResource(R.drawable.e6);
		} else if (position == 6) {
			imageView.setImageResource(R.drawable.e7);

		} else if (position == 7) {
			imageView.setImageResource(R.drawable.e8);
		} else if (position == 8) {
			imageView.setImageResource(R.drawable.e9);}

	}
else
	imageView.setImageURI(Uri.parse(items.get(position).getLocalIconPath()));}
		else if(style==1)
		{
			textView.setTextColor(Color.WHITE);	
		
			// Only positions 0 to 5 have fallback icons in this style; cells at higher positions
			// keep whatever image the view already had.
			if(items.get(position).getLocalIconPath()==null)
			{
			if (position == 0) {
				imageView.setImageResource(R.drawable.ll1);
			} else if (position == 1) {
				imageView.setImageResource(R.drawable.ll2);

			} else if (position == 2) {
				imageView.setImageResource(R.drawable.ll3);
			}

			else if (position == 3) {
				imageView.setImageResource(R.drawable.ll4);
			} else if (position == 4) {
				imageView.setImageResource(R.drawable.ll5);

			} else if (position == 5) {
				imageView.setImageResource(R.drawable.ll6);
			}

		}
	else {
    	imageView.setImageURI(Uri.parse(items.get(position).getLocalIconPath()));
    }
		}
		else if(style==2)
		{
   
			// Every fallback position from 0 to 5 maps to the same e1 drawable.
			if(items.get(position).getLocalIconPath()==null)
			{
			if (position == 0) {
				imageView.setImageResource(R.drawable.e1);
			} else if (position == 1) {
				imageView.setImageResource(R.drawable.e1);

			} else if (position == 2) {
				imageView.setImageResource(R.drawable.e1);
			}

			else if (position == 3) {
				imageView.setImageResource(R.drawable.e1);
			} else if (position == 4) {
				imageView.setImageResource(R.drawable.e1);

			} else if (position == 5) {
				imageView.setImageResource(R.drawable.e1);
			}

		}
	else {
    	imageView.setImageURI(Uri.parse(items.get(position).getLocalIconPath()));
    }
		}
		return convertView;
	}

}
