package com.garberix.gizimgresizer.fileselector;

import java.io.Serializable;

/**
 * The folder browser: the file browser with folders only. "Select" returns the folder shown, a
 * File, under the extra "upload".
 */
public class FolderSelectionActivity extends FileSelectionActivity {

	@Override
	boolean showsFiles() {
		return false;
	}

	@Override
	Serializable selection() {
		return currentDirectory;
	}
}
