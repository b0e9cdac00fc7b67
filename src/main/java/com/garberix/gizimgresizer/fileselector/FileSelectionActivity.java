package com.garberix.gizimgresizer.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garberix.gizimgresizer.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses the folders from the external storage root: a folder's entry goes into it, ".." goes
 * back up, a file's entry ticks or unticks it. "Select" returns the ticked files, from any folder,
 * as an ArrayList<File> under the extra "upload"; Back returns RESULT_CANCELED.
 */
public class FileSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String FILES_TO_UPLOAD = "upload";
	File currentDirectory;
	private ArrayList<File> entries = new ArrayList<File>();
	private ArrayList<File> selectedFiles = new ArrayList<File>();
	private ListView fileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_selection);
		fileList = findViewById(R.id.fileList);
		fileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		fileList.setOnItemClickListener(this);
		showDirectory(Environment.getExternalStorageDirectory());
	}

	/**
	 * Lists the folder's parent as "..", then its folders and, where showsFiles, its files, by name.
	 */
	private void showDirectory(File directory) {
		currentDirectory = directory;
		entries.clear();
		ArrayList<String> names = new ArrayList<String>();
		if (directory.getParentFile() != null) {
			entries.add(directory.getParentFile());
			names.add("..");
		}
		File[] files = directory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() || showsFiles()) {
					entries.add(file);
					names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				}
			}
		}
		((TextView) findViewById(R.id.currentPath)).setText(directory.getAbsolutePath());
		fileList.setAdapter(new ArrayAdapter<String>(this, showsFiles()
				? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names));
		for (int i = 0; i < entries.size(); i++) {
			fileList.setItemChecked(i, selectedFiles.contains(entries.get(i)));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File entry = entries.get(position);
		if (entry.isDirectory()) {
			showDirectory(entry);
		} else if (!selectedFiles.remove(entry)) {
			selectedFiles.add(entry);
		}
	}

	public void onClickConfirm(View v) {
		Intent result = new Intent();
		result.putExtra(FILES_TO_UPLOAD, selection());
		setResult(RESULT_OK, result);
		finish();
	}

	boolean showsFiles() {
		return true;
	}

	Serializable selection() {
		return selectedFiles;
	}
}
