/*
 * Shows one category level as an expandable list: groups are categories loaded from
 * CategoryDatabase for the id in the launching intent, and children are their subcategories.
 * Tapping a group with no children, a child, or View All opens ProductsScreen with the chosen id
 * and a display name. The header image is chosen by id and sized from SplashScreen.width. A name
 * of Footwear or Handbags expands the group with that name. The back key first closes
 * CategoryScreen's shared menu overlay.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.databases.CategoryDatabase;
import uk.co.dalrolia.mamati.variables.Category;

public class CategorySubScreen extends Activity {
	private ExpandableListView categoryList;
	private ArrayList<Category> categorylist = new ArrayList<Category>();
	/**
	 * Category id from the intent, defaulting to 0. It drives the database query, the header image
	 * and View All.
	 */
	int id;
	String name,title;
	private ImageView titleimage;
	private TextView viewall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_screen);
		id = getIntent().getIntExtra("id", 0);
		title = getIntent().getStringExtra("title");
		titleimage = (ImageView)findViewById(R.id.titleimage);
		viewall = (TextView)findViewById(R.id.viewall);
		viewall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent productIntent = new Intent(CategorySubScreen.this,ProductsScreen.class);
				// View All opens products for this screen's own category id under its title.
				productIntent.putExtra("id", id);
				productIntent.putExtra("name", title);
				startActivityForResult(productIntent, 1);
			}
		});
		
		// This local hides the name field, and only the local is read, at the end of onCreate.
		String name = getIntent().getStringExtra("name");
		CategoryDatabase catdatabase = new CategoryDatabase(getApplicationContext());
		// Replaces the field's initial empty list. The adapter and listeners below read
		// categorylist each time they run, so they see this result.
		categorylist = catdatabase.getCategoryforId(id);
		// The header keeps a width-to-height ratio of 3.16; at width 1080 the height is (int)
		// 341.77 = 341.
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(SplashScreen.width,(int) (SplashScreen.width/3.16));
		titleimage.setLayoutParams(layoutparams);
		// Ids with no case keep the image the layout gives.
		switch (id) {
		case 2:
			titleimage.setImageResource(R.drawable.women);
			break;
		case 38:
			titleimage.setImageResource(R.drawable.accessories);
			break;
		case 35:
			titleimage.setImageResource(R.drawable.kids);
			break;
		default:
			break;
		}

		categoryList = (ExpandableListView) findViewById(R.id.categorylist);
		// Places the group indicator 35 to 5 scaled units from the right edge. At width 1080 and
		// density 2.0 the bounds are 1080-70=1010 and 1080-10=1070.
		categoryList.setIndicatorBounds(SplashScreen.width - GetDipsFromPixel(35), SplashScreen.width - GetDipsFromPixel(5));

		categoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				boolean test = false;
				// A group with no subcategory ids acts as a leaf: it opens its products and
				// returns true so the list does not toggle it. Returning false lets groups with
				// children expand and collapse normally.
				if(categorylist.get(groupPosition).ids.size() <= 0){
					Intent productIntent = new Intent(CategorySubScreen.this,ProductsScreen.class);
					productIntent.putExtra("id", categorylist.get(groupPosition).id);
					productIntent.putExtra("name", categorylist.get(groupPosition).name);
					startActivityForResult(productIntent, 1);
					test = true;
				}else{
					test = false;
				}
				return test;
			}
		});

		categoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) {

				Intent productIntent = new Intent(CategorySubScreen.this,ProductsScreen.class);
				// The child position indexes both ids and subcats, so the two lists must match in
				// length and order for each category.
				productIntent.putExtra("id", categorylist.get(groupPosition).ids.get(childPosition));
				productIntent.putExtra("name", categorylist.get(groupPosition).subcats.get(childPosition));
				startActivityForResult(productIntent, 1);
				return true;
			}
		});
		// Every call reads categorylist directly. Observers are not stored, so later changes to
		// the list are never announced to the view.
		ExpandableListAdapter adapter = new ExpandableListAdapter() {
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void onGroupExpanded(int groupPosition) {
			}

			@Override
			public void onGroupCollapsed(int groupPosition) {
			}

			@Override
			public boolean isEmpty() {
				return categorylist.size() <= 0;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				LinearLayout expandablegroupelement;
				// Reuses convertView when it is given. Because of that reuse, every branch below
				// must set the indicator image itself.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) CategorySubScreen.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					expandablegroupelement = (LinearLayout) inflater.inflate(R.layout.expandablegroupelement, null);
				} else {
					expandablegroupelement = (LinearLayout) convertView;
				}
				TextView tv = (TextView) expandablegroupelement.findViewById(R.id.text);
				tv.setText(categorylist.get(groupPosition).name);

				// Leaf groups show a forward arrow instead of the open or closed marker, matching
				// onGroupClick, which opens them as product lists.
				if (categorylist.get(groupPosition).ids.size() == 0 || categorylist.get(groupPosition).ids == null) {
					ImageView img = (ImageView) expandablegroupelement.findViewById(R.id.indicator);
					img.setImageResource(R.drawable.nextsymbol);
				} else {
					if (isExpanded) {
						ImageView img = (ImageView) expandablegroupelement.findViewById(R.id.indicator);
						img.setImageResource(R.drawable.expandable_list_opened);
					} else {

						ImageView img = (ImageView) expandablegroupelement.findViewById(R.id.indicator);
						img.setImageResource(R.drawable.expandable_list_closed);
					}
				}
				return expandablegroupelement;
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public int getGroupCount() {
				return categorylist.size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				// Returns the position itself as the group object, and getChild does the same with
				// the child position.
				return groupPosition;
			}

			@Override
			public long getCombinedGroupId(long groupId) {
				return groupId;
			}

			@Override
			public long getCombinedChildId(long groupId, long childId) {
				return 0;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// The child count comes from subcats, while clicks read ids at the same position.
				return categorylist.get(groupPosition).subcats.size();
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				LinearLayout childgroup;
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) CategorySubScreen.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					childgroup = (LinearLayout) inflater.inflate(R.layout.expandablechildelement, null);
				} else {
					childgroup = (LinearLayout) convertView;
				}

				TextView tv = (TextView) childgroup.findViewById(R.id.text);
				tv.setText(categorylist.get(groupPosition).subcats.get(childPosition));

				return childgroup;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
		};
		categoryList.setAdapter(adapter);
		// Finds the first group whose name equals the requested one; the loop ends with i equal to
		// the size when there is no match.
		if(name != null){
			if((name.equals("Footwear") || name.equals("Handbags")) && categorylist != null){
				int i;
				for(i=0;i<categorylist.size();i++){
					if(categorylist.get(i).name.equals(name)){
						break;
					}
				}
				// With no matching group (or an empty list) nothing is expanded.
				if(i<categorylist.size()){
					categoryList.expandGroup(i);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 100 is passed on with setResult and this screen finishes. Other codes leave it
		// open.
		if(resultCode==100){
			Intent rIntent = new Intent();
			setResult(100,rIntent);
			finish();		
		}

	}

	/**
	 * Multiplies by screen density and adds 0.5 before truncating, which rounds to the nearest
	 * integer for positive input; 35 at density 1.5 gives 52.5+0.5 = 53.
	 */
	public int GetDipsFromPixel(float pixels){
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pixels * scale + 0.5f);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			// Back inside a tab first closes the host's menu overlay through CategoryScreen's
			// statics, which CategoryScreen.onCreate sets. Only when the menu is closed does back
			// finish this screen.
			if(CategoryScreen.menuclicked){
				CategoryScreen.lay.setVisibility(View.GONE);
				CategoryScreen.menulist.setVisibility(View.GONE);
				CategoryScreen.menuclicked=false;
			}else{
				finish();
			}
			consumed = true;
		}
		else
		{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
}
