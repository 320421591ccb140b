/*
 * Reads both extras from the starting intent in onCreate and binds the list to an ArrayAdapter
 * with the platform's simple_list_item_1 layout, so each string becomes one text row.
 */
package com.baidu.push.detecttoolsfordeveloper;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/** Shows the title "listTitle" and a row for each string of "allVersions". */
public class UsingPushAppList extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("listTitle"));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getIntent().getStringArrayListExtra("allVersions")));
	}
}
