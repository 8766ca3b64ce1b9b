package com.belvifen.whatsappstatuts.Models;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * One status file: a plain File (direct path) or a DocumentFile (a granted tree, Android 11+).
 */
public class Status {

    private final File file;
    private final DocumentFile documentFile;
    private final String title;
    private final String path;

    public Status(File file, String title, String path) {
        this.file = file;
        this.documentFile = null;
        this.title = title;
        this.path = path;
    }

    public Status(DocumentFile documentFile) {
        this.file = null;
        this.documentFile = documentFile;
        this.title = documentFile.getName();
        this.path = documentFile.getUri().toString();
    }

    /** True when the status comes from a granted tree rather than a direct path. */
    public boolean isApi30() { return documentFile != null; }

    public DocumentFile getDocumentFile() { return documentFile; }

    public File getFile() { return file; }

    public String getPath() { return path; }

    public String getTitle() { return title; }

    public boolean isVideo() { return title != null && title.toLowerCase().endsWith(".mp4"); }

    /** Epoch milliseconds of the last change. */
    public long getLastModified() {
        return isApi30() ? documentFile.lastModified() : file.lastModified();
    }
}
