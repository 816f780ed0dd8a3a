package com.branovex.memorymp3.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.branovex.memorymp3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user pick a folder, starting at the "startDir" extra. The list holds the choice of the
 * shown folder, the way up to its parent, and its subfolders. The choice returns RESULT_OK with
 * the folder under "path"; back returns RESULT_CANCELED.
 */
public class FileChooserActivity extends ListActivity {

	private static final String PARENT = "..";

	private File currentDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFolder(new File(getIntent().getStringExtra("startDir")));
	}

	private void showFolder(File dir) {
		currentDir = dir;
		setTitle(dir.getAbsolutePath());

		ArrayList<String> entries = new ArrayList<String>();
		entries.add(getResources().getString(R.string.use_folder));
		if (dir.getParentFile() != null)
			entries.add(PARENT);

		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files)
				if (file.isDirectory() && !file.isHidden())
					entries.add(file.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String entry = (String) l.getItemAtPosition(position);
		if (position == 0) {
			Intent result = new Intent();
			result.putExtra("path", currentDir.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		} else if (entry.equals(PARENT)) {
			showFolder(currentDir.getParentFile());
		} else {
			showFolder(new File(currentDir, entry));
		}
	}
}
