package com.garberix.gizimgresizer;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * End screen reached with an "outputFiles" extra, the paths of the saved files, which it lists.
 * It offers what CompletedFolder offers: Do again, Share app and About.
 */
public class Completed extends CompletedFolder {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] outputFiles = getIntent().getStringArrayExtra("outputFiles");
		ListView list = findViewById(R.id.outputFiles);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, outputFiles));
	}
}
