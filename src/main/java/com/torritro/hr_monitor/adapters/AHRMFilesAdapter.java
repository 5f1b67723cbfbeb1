/*
 * Builds a newest-first list of the stored log, RR log and PDF files for a ListView, grouped by
 * the day each file was last modified. The constructor merges the three storage lists into one
 * sorted map, wraps each file in an AHRMFile, and records the list index where each new day
 * starts. getView then uses those indices to inflate a header layout for the first file of each
 * day. Checkbox clicks write straight into the AHRMFile, so getSelectedFiles and
 * getSelectedURIFiles read the selection from the model rather than from views.
 */
package com.torritro.hr_monitor.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.model.AHRMFile;
import com.torritro.hr_monitor.storage.AHRMFilesStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Adapter which sorts the stored files, makes a section header for each date group and provides a checkbox functionality to select multiple files at once.
 *
 * @see AHRMFilesStorage
 */
public class AHRMFilesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Starts empty, so getCount returns 0 when storage is null or holds no files.
     */
    private List<AHRMFile> mFiles = new ArrayList<>();
    /**
     * Positions in mFiles that begin a new day; each such row is drawn with the header layout.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    public AHRMFilesAdapter(Context c, AHRMFilesStorage storage) {
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Keys are compared as strings in reverse order, so with timestamps of equal digit count
        // the newest file comes first, and equal timestamps fall back to the name, descending.
        TreeMap<String, File> filesMap = new TreeMap<>(Collections.<String>reverseOrder());
        if (storage != null) {
            List<File> logFiles = storage.getLogFilesList();
            if (logFiles != null && !logFiles.isEmpty()) {
                for (File file : logFiles) {
                    // A file with the same timestamp and name as one already added replaces it, so
                    // such duplicates across the three lists appear once.
                    filesMap.put(file.lastModified() + file.getName(), file);
                }
            }
            List<File> logRRFiles = storage.getLogRRFilesList();
            if (logRRFiles != null && !logRRFiles.isEmpty()) {
                for (File file : logRRFiles) {
                    filesMap.put(file.lastModified() + file.getName(), file);
                }
            }
            List<File> pdfFiles = storage.getPdfFilesList();
            if (pdfFiles != null && !pdfFiles.isEmpty()) {
                for (File file : pdfFiles) {
                    filesMap.put(file.lastModified() + file.getName(), file);
                }
            }
            if (!filesMap.isEmpty()) {
                List<File> files = new ArrayList<>(filesMap.values());

                mFiles = new ArrayList<>();
                // This pattern serves only as a per-day key to detect where the date changes; the
                // header text uses its own format in getView.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/dd/MM", Locale.ENGLISH);
                String tempStringDate = simpleDateFormat.format(new Date(files.get(0).lastModified()));
                // The first file always opens a section; a later file opens one only when its day
                // key differs from the previous file's, e.g. days A, A, B give headers at 0 and 2.
                sectionHeader.add(0);
                for (int index = 0; index < files.size(); index++) {
                    File file = files.get(index);
                    mFiles.add(new AHRMFile(file));
                    String temp = simpleDateFormat.format(new Date(file.lastModified()));
                    if (!tempStringDate.equals(temp)) {
                        sectionHeader.add(index);
                        tempStringDate = temp;
                    }
                }
            }
        }
    }

    public int getCount() {
        return mFiles.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        // With two view types the ListView recycles header and item rows separately, so a recycled
        // convertView always matches the type of this position.
        return sectionHeader.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private static class ViewHolder {
        TextView headerTextView;
        TextView nameTextView;
        TextView sizeTextView;
        CheckBox selectCheckBox;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.adapter_files_list_header, parent, false);
                    holder.headerTextView = convertView.findViewById(R.id.headerTextView);
                    break;
                case TYPE_ITEM:
                default:
                    convertView = mInflater.inflate(R.layout.adapter_files_list, parent, false);
            }
            // Header layouts also hold the name, size and checkbox views, so a header row shows
            // the first file of its day as well as the date.
            holder.nameTextView = convertView.findViewById(R.id.fileNameTextView);
            holder.sizeTextView = convertView.findViewById(R.id.fileSizeTextView);
            holder.selectCheckBox = convertView.findViewById(R.id.checkBox);
            holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // The tag is reset on every bind, so a recycled checkbox updates the file
                    // currently shown rather than the one its view was created for.
                    AHRMFile file = (AHRMFile) cb.getTag();
                    file.setChecked(cb.isChecked());
                }

            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only views inflated from the header layout set this field, which is how header rows are
        // told apart here.
        if (holder.headerTextView != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, dd MMMM", Locale.ENGLISH);
            String stringDate = simpleDateFormat.format(new Date(mFiles.get(position).getFile().lastModified()));
            holder.headerTextView.setText(stringDate.toUpperCase());
        }
        holder.nameTextView.setText(mFiles.get(position).getFile().getName());
        // Size in units of 1024 bytes with one decimal, e.g. 2560 bytes gives 2.5 kB.
        holder.sizeTextView.setText(String.format(Locale.ENGLISH, "%.1f kB", (mFiles.get(position).getFile().length() / (1024.0))));
        holder.selectCheckBox.setChecked(mFiles.get(position).isChecked());
        holder.selectCheckBox.setTag(mFiles.get(position));
        return convertView;
    }

    public List<AHRMFile> getFiles() {
        return mFiles;
    }

    public List<File> getSelectedFiles() {
        List<File> selectedFiles = new ArrayList<>();
        for (AHRMFile file : mFiles) {
            if (file.isChecked()) {
                selectedFiles.add(file.getFile());
            }
        }
        return selectedFiles;
    }

    public ArrayList<Uri> getSelectedURIFiles(Context context) {
        ArrayList<Uri> selectedFiles = new ArrayList<>();
        for (AHRMFile file : mFiles) {
            if (file.isChecked()) {
                // The authority string must match the FileProvider declared for the app;
                // getUriForFile throws IllegalArgumentException for files outside its configured
                // paths.
                Uri uri = FileProvider.getUriForFile(context,
                        "com.torritro.hr_monitor.fileprovider",
                        file.getFile());
                selectedFiles.add(uri);
            }
        }
        return selectedFiles;
    }
}
